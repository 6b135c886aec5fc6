/*
 * An Android screen that lists a playlist of audio tracks and drives playback through a bound
 * AudioService. It also binds AudioCacheService and keeps each track's cache state in step with
 * it. The playlist is either built straight from resource arrays or loaded and expanded in the
 * background by Audio621886_PlaylistManager, which reports back through local broadcasts. Activity
 * and service each hold a Playlist, and most UI updates run only while isServicePlaylistCurrent
 * finds the two are the same playlist. Shuffle and repeat modes are stored in shared preferences
 * and copied into both playlists. Bindings and receivers are set up in onStart and released in
 * onStop, and row context menus dispatch ringtone, sharing, track-info and download actions by
 * menu group id.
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
 * One listener serves the transport buttons (onClick), row taps (onItemClick) and row long-presses
 * (onCreateItemContextMenu), so all three paths end up in the same playTrack and service-intent
 * code.
 */
public class Audio621886 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean rememberState = true;
    /**
     * Shared by every instance; isParentReachable asks it about reachability using the "material"
     * key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Set from the toolbar swatch and painted onto the music controls background in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Mirror of the text last passed to setTrackTitle, kept even when the title view is missing;
     * it is saved in instance state and compared with the no_track string to decide whether the
     * title may be overwritten or blanked.
     */
    private String statusText;

    /**
     * Obtained in playbackConnection and cleared in onDestroy; every use is null-checked because
     * it stays null until the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * Set when cacheConnection connects; download, cancel and delete actions call it directly when
     * present and fall back to service intents when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Guards bindService and unbindService for the cache connection so each is done once per
     * start/stop cycle.
     */
    private boolean cacheBound;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Most recently started cache reconciliation task; onStop cancels it so a background pass does
     * not outlive the bindings it reads.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track info dialog, inflated once in onCreateDialog and filled on each
     * show by onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog; reset to 0 for every newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Track info dialog texts, written by applyTrackInfo and saved and restored with instance
     * state so the dialog reappears with the same content after recreation; an empty or null value
     * hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; set before showDialog(3), cleared when a result is shown
     * or the fetch is cancelled, and saved as a parcelable so a fetch in progress survives
     * recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * Value compared by isNewHtml against a track url; volatile so a write from one thread is
     * visible to reads on another. Saved under the key "LastBad7Html".
     */
    volatile String lastHtml;

    /**
     * True when the track arrays need expanding by the playlist manager; then the playlist arrives
     * by broadcast, refresh is offered and the playlist is saved on stop.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification; the first of
     * refreshAdapter or onServiceConnected that has both a playlist and a service consumes it and
     * may start track 0.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item whose action view is expanded while a refresh runs; null before the menu
     * exists or when refresh is not offered.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records that progress was requested before the menu item existed, so onCreateOptionsMenu can
     * show it; saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Whether the refresh item is kept in the options menu; true whenever the playlist is
     * expandable.
     */
    private boolean refreshAvailable;

    /**
     * Passed to ActivityIndex.getTitle to build share text when no track text is available.
     */
    int fallbackSourceId = -1;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and playlist index waiting on a
     * permission; -1 in both means nothing is pending. They carry the request across the rationale
     * dialog, the system settings screen and the permission callback.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * True while the track info dialog is on screen; saved so a recreated activity can reload the
     * playlist with a zero age limit and reshow the dialog.
     */
    boolean showingTrackInfo;

    /**
     * Refreshed from PodcastPreferences each time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * This screen's playlist; onServiceConnected may replace it with the service's instance when
     * both describe the same playlist, so both then share one object.
     */
    private Playlist playlist;
    private PlaylistLoader cacheServiceHelper;
    /**
     * Views below are looked up lazily and cached; onStop clears titleView and seekBar so they are
     * looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Reused so a new message replaces the text of the one on screen instead of queuing another
     * toast.
     */
    private Toast toast = null;
    /**
     * Colour of the play, pause, prev and next buttons, time labels and title, and of active
     * shuffle and repeat indicators; applyThemeColors replaces the starting value.
     */
    private int accentColor = -536870913;
    /**
     * Colour of inactive shuffle and repeat indicators, derived from accentColor in
     * applyThemeColors.
     */
    private int tintColor = -536870913;

    /**
     * serviceBound is true between onServiceConnected and unbind; serviceBinding is set when
     * bindService is called so onStart does not issue a second bind while the first is still in
     * flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gates for the context menu entries; each is also checked again when the entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionVisible = true;

    /**
     * Visibility toggled by each blinkController tick so the current time flashes while playback
     * is paused.
     */
    private boolean blinkState = false;

    /**
     * Created on the thread that creates the activity; metadata callbacks post dialog work through
     * it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" launch extra, read only on a fresh start; consumed once
     * and reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    @Override
    public final void onItemClick(int position) {
        // Negative positions come from rows with no track and are ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int item) {
        // Returns without adding anything when there is no playlist or the index is out of range,
        // so every entry below carries a valid index.
        if (playlist == null || !playlist.isValidIndex(item)) return;
        // Each entry's item id carries the playlist index and its group id picks the action (1
        // ringtone, 2 notification, 3 alarm, 4 share, 6 track info); onContextItemSelected reads
        // both back. Track info is offered only when the row holds an item.
        AudioItem selected = playlist.getItem(item);
        if (selected != null) {
            menu.setHeaderTitle(selected.title);
            menu.add(6, item, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // A phone ringtone is offered only on devices whose TelephonyManager reports a phone type.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, item, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, item, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, item, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, item, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621886_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the parent screens, read from a string array resource.
     */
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
        // Delegates to the shared helper with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds share text as title, then album, artist and year in parentheses joined by ", ", then
     * the url. For example title "Song", no album, artist "Band", year "1999" and url "u" give
     * "Song (Band, 1999) u". With no title only the url is used, and a null item leaves the
     * details empty.
     */
    private String describeItem(AudioItem item) {
        String details = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one of album, artist or year is
                // present; otherwise the title stands alone.
                if (hasAlbum || hasArtist || hasYear) {
                    details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += (", " + artist);
                        }
                        if (hasYear) {
                            details += (", " + year);
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += (", " + year);
                        }
                    } else {
                        details += year;
                    }
                    details += ")";
                } else {
                    details = title;
                }
                // The url is appended after a space only on the titled path; the untitled path
                // below uses the url alone.
                if (item.hasUrl()) {
                    if (details.length() > 0) details += " ";
                    details += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    details = item.url;
                }
            }
        }
        // The details are always passed through the listening_to format, even when they stay
        // empty.
        return getString(R.string.listening_to, details);
    }

    /**
     * Records the pending request, then checks external storage write permission. If missing,
     * either a rationale dialog or a direct permission request follows and the answer arrives in
     * onRequestPermissionsResult under the same request code; if already granted the ringtone is
     * set at once and the pending state cleared.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int result = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // showConfirmDialog hands the same listener to both buttons, so the switch on
                // which tells them apart; the request reuses pendingRequestCode stored above.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio621886.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Declining clears the pending state so a later settings or
                                    // permission callback cannot replay this request.
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new Dialog.OnCancelListener() {
                            // Dismissing by back or outside touch does not reach onClick, so the
                            // cancel listener clears the pending state too.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone, notification and alarm; any other code
            // sets nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here because the granted path completes synchronously and no callback will
            // clear it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing allowedAge as its
     * maximum age in milliseconds. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast; the latter leads to startPlaylistExpand.
     */
    private void loadPlaylistIfStale(long allowedAge) {
        Intent load = new Intent("com.mivorio.dev731714.app805204.Audio621886.PlaylistManager.action.LOAD",
                null, this, Audio621886_PlaylistManager.class);
        load.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621886_playlist.json");
        load.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", allowedAge);
        startService(load);
    }

    /**
     * Fills the track info texts. Metadata is checked by identity against TrackMetadata.empty(),
     * so only a real fetched result adds the song title and status lines. Example: item title
     * "Radio" and song "Tune" give "Radio", a blank line, then "Tune"; an empty song title leaves
     * just "Radio".
     */
    private void applyTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            String serverName = metadata.getSongTitle();
            trackInfoTitle = serverName.length() > 0 ?
                    item.title + lineSeparator + lineSeparator + serverName : item.title;
            // Five lines joined by the platform line separator: online or offline from a non-zero
            // status, current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);

        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are set empty on both paths, so those dialog sections are hidden
        // for info produced here; the description always comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Called by the track info callbacks once metadata is available.
    static void showStreamMetadata(Audio621886 audio, AudioItem item, TrackMetadata metadata) {
        // Forwards to the private showTrackInfo so the callback classes can reach it.
        audio.showTrackInfo(item, metadata);
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clearing the task and pending item first means the progress dialog's cancel listener no
        // longer acts on a fetch that has already finished.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // Posting runs the dialog changes through the handler rather than on the caller's
            // thread; the progress dialog (3) is removed before the info dialog (2) is shown so
            // both are never up together.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The boolean result is not used.
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SHUFFLE is drawn in accentColor, SEQUENTIAL in tintColor with the shuffle icon reset; any
     * other mode falls back to the tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int colorId;
            switch (newMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = tintColor;
                    break;

                case SHUFFLE:
                    colorId = accentColor;
                    break;

                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's, persists it under
     * PLAYLIST_MODE with a synchronous commit, updates the indicator and shows the toast when text
     * is given. A null or empty toastText shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is reshuffled only when its order differs from the one just
                // shuffled here, so when both refer to the same ordering it is not shuffled a
                // second time.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the repeat icon in tintColor, ONE_TRACK the repeat-one icon in accentColor and
     * ALL_TRACKS the repeat icon in accentColor; any other mode falls back to the tint and returns
     * early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int colorId = tintColor;
            switch (newMode) {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = accentColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorId = accentColor;
                    break;

                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on this playlist, then updates the indicator and
     * stores the mode name under REPEAT_MODE, where getRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reads both modes through the getters, so stored preferences take priority over the playlist
     * and service values.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * OK and Cancel share one click listener, which switches on the button id; the cancel listener
     * covers dismissal without a button.
     */
    private void showConfirmDialog(String message, Dialog.OnClickListener action,
                                   Dialog.OnCancelListener cancelAction) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, action)
                .setNegativeButton(android.R.string.cancel, action)
                .setOnCancelListener(cancelAction)
                .create()
                .show();
    }

    /**
     * The pause button is shown only while playing and while the service holds this screen's
     * playlist; otherwise play is shown. Exactly one of the two is visible whenever both views
     * exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = false;
        if (isPlaying) {
            show = isServicePlaylistCurrent();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only for a non-null value that differs from lastHtml; null is never new.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastHtml));
    }

    /**
     * Records the pending request, then after OK opens the system screen that grants this package
     * permission to modify system settings with request code 50; onActivityResult picks the
     * request up again from the pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent startPermitAdmin = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                startPermitAdmin.setData(
                                        Uri.parse("package:com.mivorio.dev731714.app805204"));
                                Audio621886.this.startActivityForResult(startPermitAdmin, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. If the service holds
     * a different playlist it is left alone. Otherwise the current index is taken from the service
     * when it still points at the item being played, or else found in the new list by item and
     * then by url. Example: the service plays an item at its index 3 that sits at index 5 of the
     * new list, so the new list's current index becomes 5.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The comparison uses the field playlist, which callers here have already set to
                // newPlaylist before calling.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A different playlist in the service means it is playing something else, so
                    // the method returns without handing over the new list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // An index of -1, or one whose item no longer matches the playing item, forces
                    // a search of the new list.
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(playingItem.url);
                            }
                        }
                    }
                    // Only a valid index is applied; a track missing from the new list keeps the
                    // new list's own current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied whenever the service already had a playlist, even
                // when no index was remapped.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist, in which case the new list is
            // installed without remapping.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null text shows nothing; the single Toast is reused so a new message replaces the
     * old.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * A newAccent of -1 asks for the primary colour of the toolbar theme; if no toolbar theme is
     * found the previous accentColor is kept. tintColor is then the theme's secondary colour for
     * that accent, or the accent itself when there is no toolbar theme, and the colours are
     * applied to every control found.
     */
    private void applyThemeColors(int newAccent) {
        if (newAccent == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                newAccent = ThemeUtils.getPrimaryColor((ThemeUtils.createThemedContext(this, toolbarTheme)));
                accentColor = newAccent;
            }
        } else {
            accentColor = newAccent;
        }
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * either telephony or a non-ringtone type. Each failed check shows a long toast naming the
     * problem; passing all starts SetRingtoneService with the item, the playlist folder and the
     * type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtone.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtone.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtone);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; false is returned only when the phone
     * type is NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the index current, reads the item from the adapter, and when a service exists gives it
     * this playlist and sends the play action with the track index. Nothing is played while the
     * service is null, although the index is still marked current. recyclerView must already be
     * set, as it is after onCreate.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBarAndControls fetch it
            // again and write the new now-playing text.
            titleView = null;
            // If not yet bound, binding now lets onServiceConnected update the controls; when
            // bound they are updated at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarAndControls();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the alarm, notification and ringtone types have names; any other value throws
     * IllegalArgumentException. setRingtone is only called with these three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * statusText is recorded even when the view is missing so it can be saved and compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying the current modes and this class name as
     * id, then asks it to expand from the four track resource arrays and save the result. Progress
     * is shown until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void startPlaylistExpand() {
        Intent reload = new Intent("com.mivorio.dev731714.app805204.Audio621886.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio621886_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio621886/playlist_20";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio621886_PlaylistManager.setLoadedPlaylist(expander.build());
        reload.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio621886_track_files);
        reload.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio621886_track_titles);
        reload.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio621886_track_descriptions);
        reload.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio621886_track_types);
        reload.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621886_playlist.json");
        reload.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(reload);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use or hands the current playlist to the existing one, restores
     * the scroll position, starts a cache sync when the cache service is connected and then
     * handles any pending auto-play. Auto-play needs both a playlist and a service; without them
     * the pending flags stay set for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio621886);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        // A playlist that arrives after the cache service connected is synced here.
        if (cacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio621886.this;
            cacheSyncTask.execute();
        }
        if (playlist != null && audioService != null) {
            boolean playerMatches;
            int track = 0;
            if (autoPlayTrackIndex >= 0) {
                playerMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playing starts only if the service is preparing, or is paused while holding
                // another playlist. Example: fresh launch with the service paused on a different
                // playlist gives canPlay true, so playTrack runs.
                boolean canPlay = audioService.isPreparing() || (audioService.isPaused() && !playerMatches);
                if (canPlay) {
                    playTrack(autoPlayTrackIndex);
                }
                // The explicit index is consumed whether or not it played.
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                playerMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canPlay = audioService.isPreparing() || (audioService.isPaused() && !playerMatches);
                if (canPlay) {
                    playTrack(track);
                }
            } else {
                // With nothing pending the method ends here, leaving autoPlayPending as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Separate from getPreferences, which holds the list scroll state; this file holds the shuffle
     * and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app805204.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stored preference first; because the read supplies OFF when nothing is stored, the playlist,
     * service and OFF fallbacks below are reached only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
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
     * Same order as getRepeatMode: stored preference, then playlist, then service, then
     * SEQUENTIAL; the preference read already supplies SEQUENTIAL when nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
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
     * valueOf throws IllegalArgumentException if the stored name matches no RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ?
                Playlist.RepeatMode.
                        valueOf(prefs.getString("REPEAT_MODE",
                                Playlist.RepeatMode.OFF.name())) :
                null;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ?
                Playlist.ShuffleMode.
                        valueOf(prefs.getString("PLAYLIST_MODE",
                                Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    /**
     * Reads the listIndex written by saveListState from this activity's own preferences,
     * defaulting to the top row.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Saves the first completely visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index when a playlist exists. Nothing is saved before the layout
     * manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisItem == RecyclerView.NO_POSITION) {
                firstVisItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisItem);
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
     * Runs after bindService from onStart or playTrack. It refreshes the controls, starts blinking
     * when the service is paused on this playlist, reconciles the two playlists and then handles
     * any pending auto-play before updating the mode indicators.
     */
    private final ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the binder's serviceRef, which may yield null; later steps
            // check for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBarAndControls();
            if (audioService != null && isServicePlaylistCurrent() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When both hold the same playlist, this screen adopts the service's instance
                    // so current index and state are shared, and the adapter is pointed at it.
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
                    // A service with no playlist, or an empty one, is given this screen's playlist
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Computed after the reconciliation above, so an adopted playlist always matches
                // and then only a preparing service allows auto-play.
                boolean playerMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canPlay = audioService.isPreparing() || (audioService.isPaused() && !playerMatches);
                if (autoPlayTrackIndex >= 0) {
                    if (canPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    // Both pending flags are cleared once handled so refreshAdapter does not start
                    // playback a second time.
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        if (canPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it calls switchFile and mergeFile in that order, then starts a CacheSyncTask so
     * the first reconciliation runs after both calls.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeFile("Audio621886_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio621886.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService itself is not cleared, so later actions may still call it.
            cacheBound = false;
            cacheServiceHelper = null;
        }
    };

    /**
     * Receives the playlist manager's local broadcasts. LOADED and EXPANDED install the new
     * playlist while keeping the current shuffle and repeat modes, NOT_LOADED falls back to
     * expanding from resources, and an expanding error hides progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app805204.Audio621886.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so it asks whether the service held the old
                // playlist, or none; only then is the new list pushed to the service below.
                boolean playerMatches = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the replacement so the new list inherits the user's
                // choices instead of whatever it was built with.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newList = Audio621886_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // Only the LOADED path saves the list back; the EXPANDED path below does not.
                    savePlaylist();
                    if (playerMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBarAndControls();
                    // Blinking restarts when the service is paused on the now-installed playlist.
                    if (audioService != null && isServicePlaylistCurrent() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app805204.Audio621886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            } else if ("com.mivorio.dev731714.app805204.Audio621886.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerMatches = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newList = Audio621886_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (playerMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden even when the manager had no playlist to hand over.
                hideRefreshProgress();
            } else if ("com.mivorio.dev731714.app805204.Audio621886.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev731714.app805204.Audio621886.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING changes the screen.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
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
     * Background pass that reconciles each playlist url's cache entry with the files and the
     * player. Cached flags are cleared when caching is off or the file is gone, DOWNLOADED entries
     * become cached or reset to NONE, queued items are downloaded when auto-download is on, and
     * play states follow the service. It returns whether anything changed so onPostExecute can
     * redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio621886 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean shouldUpdate = false;
            // Fields are read once into locals so the pass works on the playlist and service that
            // existed when it began.
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean keep = CacheSettings.isCacheEnabled();
                boolean download = CacheSettings.isAutoDownloadEnabled();
                AudioItem track;
                if (audioService != null) {
                    // The service's current item counts as the playing track only when the service
                    // holds this playlist; otherwise AudioItem.empty() is used for the comparison.
                    boolean syncAudioService = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (syncAudioService) {
                        track = audioService.getCurrentItem();
                    } else {
                        track = AudioItem.empty();
                    }
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size; i++) {
                        // Checked per item so a cancel from onStop ends the loop early.
                        if (isCancelled()) break;
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isTrack = item.matches(track);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cache = activity.cacheService.getCacheItem(url);
                                // A cached flag survives only with caching enabled, a non-empty
                                // file name and an existing file; failing any of these clears it.
                                if (cache.cached) {
                                    if (!keep || activity.cacheService == null ||
                                            cache.fileName == null || cache.fileName.length() <= 0 ||
                                            !(new File(activity.cacheService.getFilePath(cache.fileName))).exists()) {
                                        activity.cacheService.setItemFlag(url, false);
                                        shouldUpdate = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keep && activity.cacheService != null &&
                                            cache.fileName != null && cache.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(cache.fileName))).exists()) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    shouldUpdate = true;
                                }
                                CacheItem.CacheState state = cache.state;
                                // Queued items are downloaded only with auto-download enabled and
                                // only when they are downloadable and not live streams.
                                if (download && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!syncAudioService || !isTrack) {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        shouldUpdate = true;
                                    }
                                }
                            }
                            // The current track is marked STREAMING, PLAYING or PAUSED from the
                            // service; any other player state skips the update and leaves
                            // shouldUpdate as it was.
                            if (syncAudioService && isTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                shouldUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a service there is no current track, so only the cached flags and
                    // DOWNLOADED entries are reconciled; nothing is downloaded and no play state
                    // is set.
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) break;
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cache = activity.cacheService.getCacheItem(url);
                                if (cache.cached) {
                                    if (keep && activity.cacheService != null &&
                                            cache.fileName != null && cache.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(cache.fileName))).exists()) {
                                        // A valid cached entry needs no change and leaves
                                        // shouldUpdate untouched.
                                        continue;
                                    } else {
                                        activity.cacheService.setItemFlag(url, false);
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keep && activity.cacheService != null &&
                                            cache.fileName != null && cache.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(cache.fileName)).exists())) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Entries in any other state are left alone.
                                    continue;
                                }
                                shouldUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed to Boolean for onPostExecute.
            return shouldUpdate;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread; the adapter is redrawn only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected void onPostExecute(Object updateUi) {
            Boolean shouldUpdate = (Boolean) updateUi;
            if (!isCancelled() && shouldUpdate &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The SAVE request carries only the file name; the playlist itself is passed through the
     * manager's setLoadedPlaylist slot before the service starts.
     */
    private void savePlaylist() {
        Intent itemsIntent = new Intent("com.mivorio.dev731714.app805204.Audio621886.PlaylistManager.action.SAVE",
                null, this, Audio621886_PlaylistManager.class);
        itemsIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621886_playlist.json");
        Audio621886_PlaylistManager.setLoadedPlaylist(playlist);
        startService(itemsIntent);
    }

    /**
     * Receives player broadcasts; all of them are ignored while the service is not on this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isServicePlaylistCurrent()) return;
            if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                // STATE must hold the name of a PlayerState constant; valueOf throws otherwise.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // A new track is starting: the title comes from the service, the pause button
                    // shows, blinking stops and the seek bar and time reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        resetBlinking();
                        break;

                    // Paused shows the play button and starts the blinking current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    // The seek bar may have been dropped in onStop, so it is looked up again
                    // before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinking();
                        // The title is blanked unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Each state change redraws the list so rows reflect the new playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is used both as seek bar progress, whose maximum is the service
                    // duration, and as the formatted current time.
                    final int pos = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string; a non-empty text arriving while the
                // player is stopped and the title shows something else blanks the title, matching
                // the Stopped case above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a missing message leaves the title as
                // it was.
                String error = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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
     * Stops blinking and makes the time visible again, since the last tick may have left it
     * INVISIBLE; does nothing unless both controller and view exist.
     */
    private void resetBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first, setting the content view that every findViewById below relies
        // on.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio621886_activity_title);
        boolean oldState = false;
        // The stub must be inflated before the button lookups that follow, since they find views
        // inside music_controls.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's id.
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View controls = musicControlsStub.inflate();
            if (controls == null) {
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

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in later methods, so the layout must
        // contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Restores dialog, title and refresh state written by onSaveInstanceState; oldState
        // becomes true when the info dialog was open or a fetch was pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            oldState = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                oldState = true;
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
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is taken only on a fresh start, so recreation does not replay
            // it.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh start not opened from a notification asks for track 0 to start once playlist and
        // service are both ready.
        autoPlayPending = (savedInstanceState == null && !fromNotification);
        // If the manager is already working, its broadcasts will deliver the playlist and only the
        // expandable flags and progress are restored here.
        if (!Audio621886_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio621886_track_types, R.array.Audio621886_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // The maximum age is 0 when a track info dialog was open or pending, and
                // 86,400,000 ms (24 hours) otherwise.
                long allowedAge = (showingTrackInfo || oldState) ? 0L : 86400000L;
                loadPlaylistIfStale(allowedAge);
            } else {
                // Non-expandable playlists are built synchronously from the resource arrays with
                // the stored modes, so the list shows at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio621886/playlist_20";
                Playlist.PlaylistExpander withTracks = expander.fromResources(this,
                        R.array.Audio621886_track_files, R.array.Audio621886_track_titles,
                        R.array.Audio621886_track_descriptions, R.array.Audio621886_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.playlistId = getClass().getName();
                playlist = withTracks.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Recomputed only on a fresh start; after recreation the restored values are kept.
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio621886_track_types,
                        R.array.Audio621886_track_files);
            }
            if (Audio621886_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched.
     * These are managed dialogs, created once and refreshed by onPrepareDialog on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio621886.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the showing flag so it is not restored
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new Dialog.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Audio621886.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog so the next request
                        // builds a fresh one; after a result has arrived metadataTask is already
                        // null and nothing happens.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
     * The share item is pinned as an always-shown action with its icon when enabled and removed
     * otherwise; the refresh item is kept only when refresh is available, and any deferred
     * progress is shown now that the item exists.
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
        if (refreshAvailable) {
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled and the service reference dropped so late callbacks do not act on
        // a destroyed screen.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share prefers the service's now-playing text and url when it has a track, then describes the
     * playlist's current item, then falls back to the screen title. Refresh saves the scroll
     * position before expanding. Shuffle choices leave responded false, so the superclass also
     * receives them; repeat choices need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean responded = false;
        switch (item.getItemId()) {
            case R.id.share:
                String share = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title; a url can still be
                    // appended.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        share = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (share.length() > 0) share = share + " ";
                        share += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    share = describeItem(currentItem);
                }
                if (share.length() == 0) {
                    share = getString(R.string.listening_to,
                            ActivityIndex.getTitle(this, fallbackSourceId));
                }
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, share);
                startActivity(sendIntent);
                responded = true;
                break;

            case R.id.refresh:
                saveListState();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                responded = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    responded = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    responded = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    responded = true;
                }
                break;

            // The stop request goes to the service as an intent; the item counts as handled even
            // without a service.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                responded = true;
                break;

            case R.id.goto_current_track:
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                responded = true;
                break;
        }
        return (responded || super.onOptionsItemSelected(item));
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes, read through the
     * getters so stored preferences win.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem mi = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        shuffle = menu.findItem(R.id.repeat_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.RepeatMode repeatMode = Audio621886.this.getRepeatMode();
                int id;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem mi = shuffleMenu.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the saved fields each time it is shown. The title falls back
        // to track_has_no_title, and each of the artist, album, year, status and description
        // sections shows its heading, divider and text only when its text is non-empty.
        if (id == 2) {
            if (Audio621886.this.showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the text has been laid out;
                                // scrolling before layout would have no room to move.
                                scrollView.post(new Runnable() {
                                           @Override
                                           public void run() {
                                               scrollView.scrollTo(0, trackInfoScrollY);
                                           }
                                       }
                                );
                            }
                        }
                    } else {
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
            }
        } else if (id == 3) {
            // For dialog 3 the pending item chooses a fetch: live streams use MetadataFetchTask,
            // assets use AssetInfoTask on a descriptor from the app's assets, and other tracks use
            // StreamInfoTask. Each result reaches the screen through the Audio621886Closure
            // listeners.
            AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A url equal to lastHtml is not fetched again; the dialog is filled from
                    // empty metadata instead.
                    if (isNewHtml(item.url)) {
                        pendingTrackItem = item;
                        Audio621886Closure16 listener = new Audio621886Closure16(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        metadataTask = fetchTask;
                        fetchTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    Audio621886Closure17 listener = new Audio621886Closure17(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;
                        try {
                            String url = item.url;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed, so folder "audio" and url
                            // "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio621886Closure18(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                    }

                }
            } else {
                // With no pending item, Audio621886Closure19 is posted to the handler instead.
                if (handler != null) {
                    handler.post(new Audio621886Closure19(this));
                }
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed and a request is pending, it continues with the storage permission
     * step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so restoreListScroll can return to it.
        saveListState();
        configChanging = false;
    }

    /**
     * Codes 1 to 3 set the ringtone, notification or alarm sound for the pending index when the
     * first result is granted. The pending state is cleared afterwards for every code, including
     * those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists the ad is refreshed and the manager's stored status decides what to
     * reload: EXPANDED expands again from resources, SAVED reloads the saved file if it is at most
     * 24 hours old, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio621886_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                long allowedAge = 86400000L;
                loadPlaylistIfStale(allowedAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being recreated for a configuration change; onPause resets
        // it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The dialog scroll offset is read from the live view only
     * while the info dialog is shown; otherwise the last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        if (pendingTrackItem != null) {
            saveState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        saveState.putString("LastBad7Html", lastHtml);
        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (Audio621886.this.showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);
        saveState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        saveState.putBoolean("NeedRefreshAction", refreshAvailable);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service unless bound or already binding, binds the cache service unless
     * bound, and registers each local receiver only if it is not registered yet. The controls are
     * updated at the end, which shows the idle state until onServiceConnected arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, this,
                    AudioService.class);
            // The start action names this screen's player type as 0, the same value sent with play
            // requests.
            startIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
            // Local broadcasts are matched against the filter's category, so the senders are
            // expected to add CATEGORY_DEFAULT as well.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev731714.app805204.Audio621886.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev731714.app805204.Audio621886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev731714.app805204.Audio621886.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev731714.app805204.Audio621886.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev731714.app805204.Audio621886.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updateSeekBarAndControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable && !Audio621886_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The sync task is cancelled before the bindings it reads are released below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Each unbind or unregister is guarded by its flag or reference so onStop pairs exactly
        // with what onStart set up.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        resetBlinking();
        // Cached views are dropped so they are looked up again on the next start; a null seekBar
        // also ends the progressUpdater loop.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * With the menu item available the action view is expanded now and nothing is deferred;
     * without it the request is remembered in refreshInProgress for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean refreshing;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        } else {
            refreshing = true;
        }
        refreshInProgress = refreshing;
    }

    /**
     * Collapses the action view if present and clears any deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * When the service holds this playlist the seek bar is enabled, sized to the duration and set
     * to the position, with -1 position or duration shown as 0:00; a playing track schedules
     * progressUpdater one second later. Otherwise the bar is disabled, times reset, the title
     * shows no_track and the list is redrawn.
     */
    private void updateSeekBarAndControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlaylistCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is overwritten only when the view was dropped or the title is
                    // missing or shows no_track, so a track-specific message already on screen is
                    // kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    pos = audioService.getDuration();
                    setTotalTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call; only user touches seek, and only while
                // the service holds this playlist, though the time label follows the touch either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isServicePlaylistCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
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
                resetBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when service and playlist both exist and the service holds the same playlist.
     */
    private boolean isServicePlaylistCurrent() {
        return audioService != null && this.playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API level 23 there is no runtime check, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) :
                true;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A colour of -1 leaves the controls background unchanged; the text colour goes to
     * applyThemeColors, where -1 means derive from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reschedules itself every second while the service is playing and stops once it is not, or
     * once the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    // A position of -1 is passed to the seek bar as it is while the label shows
                    // 0:00.
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Each tick flips the current time between visible and invisible; started when the player
     * pauses and stopped by resetBlinking.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkState) ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and asks for its current index, or 0
                    // without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent start = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    start.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    start.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                    startService(start);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pause);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stop);
                }
            } else if (id == R.id.prev) {
                // While the service holds this playlist, prev and next go to the service;
                // otherwise only the local selection moves and the list is redrawn.
                if (isServicePlaylistCurrent()) {
                    Intent prev = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prev);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlaylistCurrent()) {
                    Intent next = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(next);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between SEQUENTIAL and SHUFFLE, showing a toast for the
                // new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each.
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
            }
        }
    }

    /**
     * The item id is the track's index in the playlist (set in onCreateItemContextMenu) and the
     * group id picks the action. An item id of -1 is not a track entry and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem contextMenuItem) {
        int index = contextMenuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(contextMenuItem);
        }
        AudioItem item;
        // Groups 1 to 3 first need permission to modify system settings on API 23 and later; when
        // it is already allowed they go straight to the storage permission step, otherwise through
        // the settings screen.
        switch (contextMenuItem.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:
                // Shares the row's description, falling back to the screen title when it is empty;
                // a missing playlist or item shows a toast instead.
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            String share = describeItem(item);
                            if (share.length() == 0) {
                                share = getString(R.string.listening_to,
                                        ActivityIndex.getTitle(this, fallbackSourceId));
                            }
                            Intent msg = new Intent(android.content.Intent.ACTION_SEND);
                            msg.setType("text/plain");
                            msg.putExtra(android.content.Intent.EXTRA_TEXT, share);
                            sendIntent = msg;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 6:
                // Track info records the item and shows the progress dialog, whose onPrepareDialog
                // starts the fetch.
                if (playlist != null) {
                    item = playlist.getItem(index);
                    if (item != null) {
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // Download-and-play builds a PendingIntent that asks AudioService to play this
                // index, carrying the playlist id, the manager's action prefix, the title and a
                // PendingIntent that reloads the saved playlist, and gives it to the cache service
                // or a DOWNLOAD intent. Each PendingIntent gets its own request code from
                // IdGenerator because PendingIntents that differ only in extras would otherwise be
                // treated as the same one.
                if (playlist != null) {
                    item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int actionId = IdGenerator.next();
                        String name = item.title;
                        Intent autoPlayIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio621886_PlaylistManager.getActionPrefix());
                        if (name != null && !name.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", name);
                        }
                        Intent refreshIntent = Audio621886_PlaylistManager.createLoadIntent(this,
                                "Audio621886_playlist.json");
                        autoPlayIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        refreshIntent, 0));
                        PendingIntent autoPlay = PendingIntent.getService(this,
                                actionId, autoPlayIntent, 0);
                        // A null PendingIntent means the request could not be built, so the user
                        // gets an error toast instead.
                        if (autoPlay != null) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(item.url, false, true, autoPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT",
                                        autoPlay);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Plain download of a downloadable, non-live item, directly through the cache
                // service when bound or by intent otherwise.
                if (playlist != null) {
                    item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.url);
                        } else {
                            Intent download = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", item.url);
                            download.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist != null && cacheService != null) {
                    item = playlist.getItem(index);
                    if (item != null) {
                        cacheService.cancelDownload(item.url);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause applies only when the service holds this playlist and this index is its
                // current track.
                boolean isCurrentPlaylist = false;
                if (audioService != null && playlist != null) {
                    isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                }
                if (isCurrentPlaylist) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pause = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pause);
                }
                break;

            case 17:
                // Stop follows the same rule as pause: only the current track of the playlist the
                // service holds.
                isCurrentPlaylist = false;
                if (audioService != null && playlist != null) {
                    isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                }
                if (isCurrentPlaylist) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stop = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stop);
                }
                break;

            case 18:
                // Restart rewinds the playing track and zeroes its stored progress; for any other
                // track only the stored progress is zeroed, and only when the cache service is
                // bound. The list is redrawn only when something changed.
                boolean updateList = false;
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (isCurrentItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        updateList = true;
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUrl(index), 0);
                        }
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUrl(index), 0);
                        updateList = true;
                    }
                }
                if (updateList) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                // Deletes the cached copy of the row's track, directly when the cache service is
                // bound or through a DELETE intent otherwise.
                if (playlist != null) {
                    item = playlist.getItem(index);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(item.url);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", item.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(contextMenuItem);
        }
        // Every group handled above reports the item as consumed, even when a guard skipped the
        // action.
        return true;
    }
}
