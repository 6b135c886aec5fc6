/*
 * Presents a track list built from playlist resource arrays, drives a bound playback service by
 * sending it intents, and mirrors playback and download-cache state onto the on-screen controls.
 * onCreate either builds the playlist at once from resources or asks the playlist-manager service
 * to load it, and PlaylistManagerReceiver swaps in the result when it arrives. onStart binds the
 * playback and cache services and registers four local broadcast receivers, and onStop undoes all
 * of this. CacheStateTask runs in the background to reconcile each track's cache record with the
 * files on disk and with the service's current track. Shuffle and repeat modes are stored in
 * shared preferences and read back on every query, so the preferences outrank the playlist's own
 * fields.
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
 * The activity is its own click listener for the transport buttons, and the PlaylistAdapter calls
 * back into it for row taps and for building row context menus. Nearly every handler tolerates
 * audioService, cacheService and playlist being null, because the service connections and the
 * asynchronous playlist load can finish in any order.
 */
public class Audio621957 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    /**
     * One helper is shared by all instances and is used only to answer isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    private static boolean firstRun = true;

    /**
     * Lowercases the fixed type word and appends a suffix, so the result is always "audio_event".
     */
    private static String getEventName() {
        // Derive the event name from the activity type
        String result = "Audio";
        return (result.toLowerCase() + "_event");
    }

    /**
     * Stays -1 unless it is set elsewhere; the share paths pass it to ActivityIndex.getTitle to
     * get fallback text when no track description is available.
     */
    int sourceId   = -1;
    /**
     * Holds the header color from onToolbarSwatchReady, which is also painted as the background of
     * the music controls.
     */
    private int toolbarColor;

    /**
     * True when the resource arrays describe a playlist that must be expanded rather than read
     * directly. It decides whether onRestart reloads and onStop saves, and it survives recreation
     * through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. The first successful
     * service connection or playlist refresh consumes it and may start track 0.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity is being retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    /**
     * The start value of both colors is replaced by applyColorTheme when onCreate ends, and again
     * whenever the toolbar swatch arrives.
     */
    private int accentColor     = -536870913;
    private int primaryColor    = -536870913;

    private LocalBroadcastManager broadcastManager;

    private SeekBar seekBar;

    /**
     * serviceBinding marks a bind that is still in progress, so that onStart does not bind a
     * second time before onServiceConnected has set serviceBound.
     */
    private boolean serviceBound    = false;
    private boolean serviceBinding  = false;
    /**
     * Marks whether cacheConnection is bound, so that onStart binds it once and onStop unbinds it
     * once.
     */
    private boolean cacheBound;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * The reconciliation task in flight. It is replaced on each cache connection and each playlist
     * refresh, and cancelled in onStop.
     */
    private CacheStateTask cacheTask;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private AudioService audioService;
    private AudioCacheService cacheService;

    private boolean ringtoneEnabled         = true;
    private boolean notificationEnabled     = true;
    private boolean alarmEnabled            = true;
    private boolean shareEnabled            = true;
    private boolean shareMenuEnabled        = true;

    /**
     * Together these two fields remember which sound slot (1 ringtone, 2 notification, 3 alarm)
     * and which track index wait on the write-settings and storage permission steps; -1 in both
     * means nothing is pending.
     */
    private int pendingRequestCode       = -1;
    private int pendingTrackIndex        = -1;
    /**
     * Toggled on each blink tick, so the current-time view alternates between visible and
     * invisible while paused.
     */
    private boolean blinkVisible         = false;
    /**
     * The last text sent to the title view. It is saved across recreation, and updateControls
     * compares it with the no_track string to decide whether to replace it.
     */
    private String statusText;
    /**
     * Created with the activity on the main thread, so runnables posted here run on the UI thread
     * even when the code that posts them runs on a worker.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * A track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; -1
     * means no specific track was asked for, and the value is reset to -1 once used.
     */
    private int autoPlayIndex = -1;
    private PlaylistLoader cacheClient;
    private Toast defaultToast = null;
    /**
     * These info fields hold the contents of the track-info dialog (id 2) between onPrepareDialog
     * calls and across recreation; infoScrollY is the dialog's scroll offset.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    boolean showingTrackInfo;
    /**
     * Compared with a stream URL by isNewHtml to decide whether a live stream's metadata must be
     * fetched again; volatile because it is read off the main thread.
     */
    volatile String lastHtml;
    /**
     * The track-info fetch in progress and the item it concerns. Both are cleared when the result
     * is shown, when the progress dialog is cancelled, or in onDestroy.
     */
    TrackInfoTask pendingTask;
    AudioItem pendingItem;
    /**
     * The refresh action item exists only when needRefresh was true while the menu was built.
     * refreshSpinning records a spin request made before that item existed, so onCreateOptionsMenu
     * can start the spin later.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean needRefresh;
    private View infoView;
    private PlayerType playerMode   = PlayerType.STREAM;

    // Blinks the current time while playback is paused
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the view if blinkVisible was true and hides it otherwise, then flips
            // the flag; starting from false, the first tick hides the time and the second shows it
            // again.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A color of -1 means "resolve from the theme": the toolbar_theme attribute supplies the
     * primary color, or primaryColor keeps its old value when that attribute is unset. The accent
     * starts equal to the primary and is replaced by the themed secondary color when a theme is
     * present. Play, pause, prev, next, the title and both time labels are tinted with the primary
     * color, and the shuffle and repeat indicators with the accent.
     */
    private void applyColorTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                primaryColor = toolbarColor;
            }
        } else {
            primaryColor = toolbarColor;
        }
        accentColor = primaryColor;
        // The attribute is resolved again here because the first lookup happens only in the -1
        // branch, while the accent color is needed in both branches.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
        }

        // Every view lookup is null-checked because the controls come from a ViewStub whose
        // inflation may not have produced them.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(primaryColor);

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(primaryColor);
    }

    /**
     * The expander carries the current shuffle and repeat modes and is stored on the manager class
     * before the EXPAND intent starts, so the service finds it when it handles the intent. The
     * extras name the four resource arrays and the JSON file, and ask the service to save after
     * expanding. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, which stops the
     * spinner that this method starts.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev731714.app805204.Audio621957.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio621957_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio621957/playlist_61";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio621957_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621957_track_files);
        serviceIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621957_track_titles);
        serviceIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621957_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621957_track_types);
        serviceIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621957_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshSpin();
    }

    /**
     * Builds the text for the listening_to string. An empty title falls back to the URL. Otherwise
     * the non-empty artist, album and year go in parentheses after the title, joined by commas,
     * and the URL is appended when hasUrl is true. Example: title "Song", artist "A", no album,
     * year "1999" gives "Song (A, 1999)" plus " " and the URL. A null item formats an empty
     * string.
     */
    private String describeTrack(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String url = audioItem.url;
                if (url != null && url.length() > 0)
                    result = audioItem.url;
            } else {
                String artist   = audioItem.artist;
                String album    = audioItem.album;
                String year     = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The three nested branches only place the comma separators: the first part
                // present gets no comma and each later part gets ", " before it.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += (", " + album);
                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += (", " + year);
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                if (audioItem.hasUrl()) {
                    String url = audioItem.url;
                    if (title.length() > 0)
                        title += " ";
                    title += url;
                }
                result = title;
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Reports telephony as present when the device has no TelephonyManager or its phone type is
     * anything other than PHONE_TYPE_NONE; the ringtone menu entry and setAsRingtone both depend
     * on this.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Asks the manager service to read the playlist JSON file, passing the maximum age the caller
     * accepts. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev731714.app805204.Audio621957.PlaylistManager.action.LOAD",
                null,
                this,
                Audio621957_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621957_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Reconciles the cache service's per-track records with the disk and the playback service.
     * owner must be set before execute(). doInBackground returns a Boolean telling whether any
     * record was changed, and onPostExecute redraws the list on the main thread only when it was
     * changed and the task was not cancelled.
     */
    final class CacheStateTask extends AsyncTask {
        Audio621957 owner;

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter rv = owner.recyclerView.getAdapter();
                    if (rv != null) {
                        rv.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // The playlist and service references are read once at the start, so a swap on the
            // main thread during the run does not change which list is being walked.
            Playlist playlist = owner.playlist;
            AudioService audioService = owner.audioService;

            // Nothing is reconciled until both the playlist and the cache service are present;
            // refreshTrackList and the cache connection each start a new task, so whichever
            // arrives second triggers the run that does the work.
            if (playlist != null && owner.cacheService != null) {
                // With caching disabled, every existence check below gives false, so cached or
                // downloaded records are downgraded even when their files are still on disk.
                final boolean alwaysCache = CacheSettings.isCacheEnabled();
                final boolean allowQueue = CacheSettings.isAutoDownloadEnabled();

                // See if we're playing same playlist as current service
                if (audioService != null) {
                    // isPlaying here means that the service holds this same playlist, not that
                    // audio is playing; when it holds another list, AudioItem.empty() is the
                    // target that each row is compared with.
                    boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()));
                    AudioItem current = isPlaying
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int max = playlist.size();
                    for (int i = 0; i < max; ++i) {
                        // Cancellation is checked once per track, so cancel(true) in onStop ends a
                        // long list early.
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String key = item.url;
                        boolean isCurrent = item.matches(current);
                        if (owner.cacheService.containsItem(key)) {
                            CacheItem ci = owner.cacheService.getCacheItem(key);
                            // A record flagged as cached whose file is missing loses the flag. A
                            // record in the DOWNLOADED state becomes cached when its file exists
                            // and returns to NONE when it does not; either case counts as a
                            // change.
                            if (ci.cached) {
                                boolean exists = alwaysCache && owner.cachedFileExists(ci.fileName);
                                if (!exists) {
                                    owner.cacheService.setItemFlag(key, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = alwaysCache && owner.cachedFileExists(ci.fileName);
                                if (exists)
                                    owner.cacheService.setItemFlag(key, true);
                                else
                                    owner.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            CacheItem.CacheState state = ci.state;
                            // Queued items are downloaded when auto-download is on, but only if
                            // they are downloadable and not live streams. PLAYING or STREAMING
                            // states on any row that is not the service's current track are reset
                            // to STOPPED, because only one row can really be playing.
                            if (allowQueue && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    owner.cacheService.download(item.url);
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isPlaying || !isCurrent) {
                                    owner.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current track gets its live state written: STREAMING or
                        // PLAYING while playing, PAUSED while paused. In any other state the loop
                        // continues without marking a change, so the record keeps whatever the
                        // earlier steps left.
                        if (isPlaying && isCurrent) {
                            AudioCacheService acs = owner.cacheService;
                            CacheItem.CacheState state;
                            if (audioService.isPlaying()) {
                                state = audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                            } else if (audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            acs.setItemState(key, state);
                            changed = true;
                        }
                    }
                } else {
                    // Without a bound playback service, only the file checks run; each branch that
                    // leaves a record unchanged continues, so changed becomes true only when a
                    // record was actually modified.
                    int max = playlist.size();
                    for (int i = 0; i < max; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String key = item.url;
                        if (owner.cacheService.containsItem(key)) {
                            CacheItem ci = owner.cacheService.getCacheItem(key);
                            if (ci.cached) {
                                boolean exists = alwaysCache && owner.cachedFileExists(ci.fileName);
                                if (exists)
                                    continue;

                                owner.cacheService.setItemFlag(key, false);
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = alwaysCache && owner.cachedFileExists(ci.fileName);
                                if (exists) {
                                    owner.cacheService.setItemFlag(key, true);
                                }
                                else {
                                    owner.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                }
                            } else
                                continue;

                            changed = true;
                        }
                    }
                }
            } else if (playlist != null) {
            }

            return changed;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is asked of the shared helper with a fixed key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the request that requestWriteSettings starts. If the permission was granted
        // on the system page, the pending slot and track go on to the storage-permission step;
        // otherwise both pending fields are cleared so that no later callback uses them.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and the
     * shuffle button toggles between SEQUENTIAL and SHUFFLE; both persist the new mode and show a
     * toast. Next and previous go to the service when it holds this playlist, and otherwise only
     * move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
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
                break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.next:
                    if (isServicePlaylistCurrent()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter rv = recyclerView.getAdapter();
                        if (rv != null) {
                            rv.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.play:
                    // Play hands this playlist to the service and plays its current index, or
                    // index 0 when there is no playlist; pause and stop are sent only when a
                    // service is bound.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int position = playlist != null
                                ? playlist.getCurrentIndex()
                                : 0;
                        intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.prev:
                    if (isServicePlaylistCurrent()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter rv = recyclerView.getAdapter();
                        if (rv != null) {
                            rv.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
            }
        }
    }

    /**
     * Each row's menu encodes the action in the group id and the row index in the item id, and
     * onContextItemSelected decodes both. The track-info entry (group FIRST+5) is added only for a
     * non-null item, and the ringtone entry only on devices that report telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(Menu.FIRST, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(Menu.FIRST + 1, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(Menu.FIRST + 2, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(Menu.FIRST + 3, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 carries no row index, so it is passed to the superclass. Groups FIRST to
     * FIRST+2 set a sound slot and use request codes 1, 2 and 3: the write-settings check comes
     * first, then the storage-permission step, and the outcome reaches setAsRingtone through one
     * of the permission callbacks.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == -1)
            return super.onContextItemSelected(item);

        Intent intent;
        switch (item.getGroupId()) {
            case Menu.FIRST:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(1, index);
                    else
                        requestWriteSettings(1, index);
                }
                break;
            case Menu.FIRST + 1:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(2, index);
                    else
                        requestWriteSettings(2, index);
                }
                break;
            case Menu.FIRST + 2:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(3, index);
                    else
                        requestWriteSettings(3, index);
                }
                break;
            case Menu.FIRST + 3:
                if (shareEnabled) {
                    // intent stays null unless an item was found, so a share sheet opens only when
                    // there is text to send.
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, ActivityIndex.getTitle(this, sourceId));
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
            // Stores the item and opens the progress dialog; the fetch itself starts in
            // onPrepareDialog for id 3.
            case Menu.FIRST + 5:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download-then-play: builds a PLAY intent for the service that carries the row index,
            // playlist id, manager key prefix, optional title and a nested PendingIntent that
            // reloads the playlist file. The cache service can use these to start playback after
            // the download finishes, without this activity. Each PendingIntent gets its own
            // request code from IdGenerator, because PendingIntents with equal intents and equal
            // request codes are treated as the same one.
            case Menu.FIRST + 10:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        final String text = audioItem.title;
                        // PendingIntent that starts playback once the download is ready
                        Intent playIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX", Audio621957_PlaylistManager.getKeyPrefix());
                        boolean hasTitle = (text != null && !text.isEmpty());
                        if (hasTitle) {
                            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", text);
                        }
                        Intent loadIntent = Audio621957_PlaylistManager.createLoadIntent(this, "Audio621957_playlist.json");
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // When the cache service is bound it is called directly; otherwise the
                            // same request goes out as a DOWNLOAD intent, with the AUTOPLAY flag
                            // and the PendingIntent as extras.
                            if (cacheService != null) {
                                cacheService.downloadAudio(audioItem.url, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: live streams and non-downloadable items are skipped, and the DOWNLOAD
            // intent with AUTOPLAY false is the fallback when the cache service is not bound.
            case Menu.FIRST + 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.url);
                        } else {
                            intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case Menu.FIRST + 12:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case Menu.FIRST + 13:
            case Menu.FIRST + 14:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause (FIRST+15) and stop (FIRST+16) act only when this row is the current track of
            // the playlist the service is playing, and they turn auto-play off first.
            case Menu.FIRST + 15:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case Menu.FIRST + 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewind: the service's current row is sought to 0 and its stored progress reset. Any
            // other row only has its stored progress reset, which needs the cache service. The
            // list is redrawn only when something changed.
            case Menu.FIRST + 17:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUrl(index), 0);
                        }
                        changed = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUrl(index), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter rv = recyclerView.getAdapter();
                        if (rv != null) {
                            rv.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // the service is not bound.
            case Menu.FIRST + 18:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.url);
                        } else {
                            intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                            startService(intent);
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
     * Sets up the controls and the list, restores the saved dialog and title state, then gets a
     * playlist by one of three routes: wait for a load already in progress, build it at once from
     * resources, or ask the manager service to load the saved file. Service binding waits until
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio621957_activity_title);

        // Inflate the music controls
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated once with the music_controls layout; a null result hides the stub
        // so that no empty space remains.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Find play button and set callback to onClick method
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        // Find pause button and set callback to onClick method
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Find previous button and set callback to onClick method
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null)
            previousButton.setOnClickListener(this);

        // Find next button and set callback to onClick method
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        // Find shuffle button and set callback to onClick method
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        // Find repeat button and set callback to onClick method
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // needAutoData is true when a track-info fetch was in flight at recreation; it forces a
        // fresh playlist load, and onPrepareDialog restarts the fetch.
        boolean needAutoData = false;
        if (savedInstanceState != null) {
            showingTrackInfo        = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml                = savedInstanceState.getString("LastBad7Html");
            pendingItem             = savedInstanceState.getParcelable("GettingTrackInfo");
            needAutoData = (pendingItem != null);
            infoTitle               = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum               = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist              = savedInstanceState.getString("TrackInfoArtist");
            infoYear                = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast           = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription         = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY             = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText              = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            if (savedInstanceState == null) {
                // The auto-play index comes from the launch intent only on a fresh start; after
                // recreation it must not replay a track.
                autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is already loading, no second request is made and the receiver will get
        // the result; the expandable flag and refresh action are computed only on a fresh start,
        // and the spinner resumes if an expansion is running.
        if (Audio621957_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio621957_track_types,
                        R.array.Audio621957_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio621957_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        } else {
            boolean haveStoredPlaylist = Playlist.isExpandable(this, R.array.Audio621957_track_types, R.array.Audio621957_track_files);
            playlistExpandable = haveStoredPlaylist;
            // A playlist that needs no expansion is built at once from the four resource arrays
            // with the current modes and shown immediately, so no broadcast is needed.
            if (!haveStoredPlaylist) {
                // Expand playlist defined in resource file
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio621957/playlist_61";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Audio621957_track_files,
                        R.array.Audio621957_track_titles,
                        R.array.Audio621957_track_descriptions,
                        R.array.Audio621957_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            } else {
                needRefresh = true;
                // Max age 0 forces a fresh load while track info is showing or being fetched;
                // otherwise 86400000 ms (24 × 60 × 60 × 1000, one day) is accepted.
                loadPlaylist(showingTrackInfo || needAutoData
                        ? 0L
                        : 86400000L);
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // The display rotation at creation is recorded in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyColorTheme take both colors from the toolbar theme until
        // onToolbarSwatchReady supplies a real color.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            case 2:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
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

    /**
     * The share item is promoted to an always-visible action or removed. The refresh item is kept
     * only when needRefresh is set, and a spin requested before the menu existed is started now
     * that refreshItem is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // An unfinished track-info task is cancelled so that its callback does not reach a
        // destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * The repeat entries are handled only when a playlist exists and are applied after the switch.
     * The shuffle entries apply the mode but leave processed false, so the superclass also
     * receives them. Share prefers the service's now-playing text and URL, then the local current
     * track, then the screen title.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        Playlist.RepeatMode rmResult = null;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    processed = true;
                    rmResult = Playlist.RepeatMode.OFF;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    processed = true;
                    rmResult = Playlist.RepeatMode.ALL_TRACKS;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    processed = true;
                    rmResult = Playlist.RepeatMode.ONE_TRACK;
                }
                break;
            case R.id.shuffle_mode_off:
                processed = false;
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,null);
                break;
            case R.id.shuffle_mode_on:
                processed = false;
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,null);
                break;
            case R.id.refresh:
                processed = true;
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                processed = true;
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The now-playing text is used only when it differs from the placeholder
                    // no_track string, so an idle service does not produce "listening to" plus
                    // that placeholder.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = describeTrack(currentItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityIndex.getTitle(this, sourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.stop:
                processed = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.goto_current_track:
                processed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
        }

        if (rmResult != null) {
            setRepeatMode(rmResult, null);
        }

        return processed
                || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playback cursor are saved on every pause; configChanging is
        // cleared because any retention is already over once the activity is paused.
        saveScrollPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && infoView != null) {
                    TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(infoTitle != null && infoTitle.length() > 0
                                ? infoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = infoView.findViewById(R.id.artist_heading);
                    View artistLine = infoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
                    if (infoArtist == null || infoArtist.length() <= 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(infoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = infoView.findViewById(R.id.album_heading);
                    View albumLine = infoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
                    if (infoAlbum == null || infoAlbum.length() <= 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(infoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = infoView.findViewById(R.id.year_heading);
                    View yearLine = infoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
                    if (infoYear == null || infoYear.length() <= 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(infoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast == null || infoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(infoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = infoView.findViewById(R.id.description_heading);
                    View descriptionLine = infoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
                    if (infoDescription == null || infoDescription.length() <= 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(infoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after the
                            // dialog has laid out its text, because scrolling before layout would
                            // have no room to move.
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case 3:
                if (pendingItem != null) {
                    AudioItem item = pendingItem;
                    // Live streams are queried for metadata only when their URL differs from
                    // lastHtml; otherwise the dialog opens at once with empty metadata.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.url)) {
                            pendingItem = item;
                            Audio621957Closure16 callback = new Audio621957Closure16(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        Audio621957Closure17 callback = new Audio621957Closure17(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                String assetPath = item.url;
                                // Assets are opened relative to the playlist folder when one is
                                // set: folder "music" and url "a.mp3" give "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    assetPath = folder + "/" + assetPath;
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio621957Closure18(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Audio621957Closure19(this));
                }
                return;
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens, so the
     * radio state follows changes made with the on-screen buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem subItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        // Check the current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode rmSetting = getRepeatMode();
                // OFF is the default id, so any mode other than ALL_TRACKS or ONE_TRACK checks the
                // "off" entry.
                int id = R.id.repeat_mode_off;
                switch (rmSetting) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem subItem = repeatMenu.findItem(id);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound slots set by the context menu; a grant applies the
        // pending track to that slot. The pending fields are cleared afterwards in every case, so
        // a denial or an unrelated code also ends the pending request.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. The manager's last status decides
        // the route: after an expansion the playlist is expanded again, after a save the file is
        // loaded if it is at most one day old.
        if (!playlistExpandable)
            return;
        AdManager.refresh();

        PlaylistStatus status = Audio621957_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being retained across a configuration change, before the
        // superclass builds the retained object.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved so that onCreate can force a fresh load and onPrepareDialog
        // can restart the fetch after recreation.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while the info dialog is showing; otherwise the
        // value already held is saved.
        if (showingTrackInfo && infoView != null) {
            View view = infoView.findViewById(R.id.scrollview);
            if (view != null) {
                infoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read from preferences on every start.
        playerMode = PodcastPreferences.getPlayerType(this);
        // Binding uses BIND_AUTO_CREATE, so the playback service is created if needed;
        // serviceBinding keeps this from repeating until onStop resets it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so registrations never pile up across start/stop cycles.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.Audio621957.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621957.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621957.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Draws the controls from the current state right away; before the connection arrives this
        // usually shows the disabled, no-track layout.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written back to its file unless the manager is already saving
        // it.
        if (playlistExpandable && !Audio621957_PlaylistManager.isSaving(this)) {
            savePlaylist();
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
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        stopBlink();

        // The cached title and seek bar views are dropped, so the next updateControls looks them
        // up again and refreshes the title.
        titleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    @Override
    protected void onToolbarSwatchReady(int headerColor, int accentColor) {
        if (headerColor != -1) {
            toolbarColor = headerColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
        return;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621957_activity_title);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes come from rows with no adapter position and are ignored.
        if (index < 0)
            return;

        // Play the newly-selected track
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is shown only while the service plays this very playlist; otherwise the
        // play button is shown, so exactly one of the two is visible.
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
     * True only when a service is bound, a playlist exists, and the service holds the same
     * playlist; most control updates and all playback broadcasts depend on this.
     */
    private boolean isServicePlaylistCurrent() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks run in this order: storage mounted, playlist present, index valid, not a live stream,
     * and telephony present for the ringtone slot. Each failure shows a toast and stops. When all
     * pass, SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int index, int type) {
        if (!isStorageMounted()) {
            String typeText = getTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeText), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            String ringtoneText = getTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneText), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", audioItem);
        setRingtoneIntent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", type);
        startService(setRingtoneIntent);
    }

    /**
     * Maps a RingtoneManager type to its display label; any other type throws, so callers must
     * pass one of the three types.
     */
    private String getTypeLabel(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Moves the local cursor first, then takes the item at the same index from the adapter.
     * Nothing is sent unless both the item and the service exist. titleView is nulled so that the
     * next updateControls replaces the title with the new now-playing text. If the service is not
     * bound yet, the same intent is used to bind, and the connection callback redraws.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * On connect, the activity and service settle on one playlist object: an empty service gets
     * this playlist, a service already holding the same playlist gives its instance to the
     * activity and the adapter, and a service holding another list is left as it is. Any pending
     * auto-play is then decided once.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null) {
                // A paused service on this playlist starts the time blink at once, because no
                // state broadcast will arrive to start it.
                if (isServicePlaylistCurrent() && audioService.getState() == AudioService.PlayerState.Paused) {
                    startBlink();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist list = audioService.getPlaylist();
                if (list == null || list.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(list)) {
                        playlist = list;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter rv = (PlaylistAdapter) recyclerView.getAdapter();
                        if (rv != null) {
                            rv.setPlaylist(list);
                        }
                    }
                }
                boolean foundPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play is allowed only when it would not interrupt anything: the service is
                // stopped, or it is paused on a different playlist.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !foundPlaying);
                // An explicit auto-play index wins over the default track 0. Both requests are
                // cleared once checked, even when playback was not allowed, so that a later
                // reconnect does not start playing.
                if (autoPlayIndex >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service switches to the shared cache file and then merges this
     * screen's own file into it, and a reconciliation task starts against the records just merged.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeFile("Audio621957_cache.dat");
            cacheTask = new CacheStateTask();
            cacheTask.owner = Audio621957.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * A static entry point that forwards fetched metadata to the instance's showTrackInfo.
     */
    static void showStreamMetadata(Audio621957 audio, AudioItem item, TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    /**
     * Clears the pending fetch state at once and then does all dialog work through the handler,
     * because this can be called from a task callback off the main thread. The progress dialog is
     * removed before the info dialog is filled and shown, and the scroll offset is reset for the
     * new content.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * With real metadata, a song title goes under the item title after a blank line: "Radio" and
     * "Song" give "Radio", an empty line, "Song". The status block lists online/offline (status
     * non-zero means online), current and unique listeners, peak, maximum and bitrate, one per
     * line. Artist, album and year are always cleared, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            infoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            infoTitle = item.title;
            shoutcastText = "";
        }
        infoShoutcast = shoutcastText;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * A file counts as present only when the cache service is bound, the name is non-empty, and
     * the path the service resolves exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reuses one Toast so that quick mode changes replace the text on screen rather than queue
     * separate toasts; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0)
            return;

        if (defaultToast == null) {
            defaultToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (defaultToast != null) {
            defaultToast.setText(message);
            defaultToast.show();
        }
    }

    /**
     * True when the value is non-null and differs from lastHtml; a null value counts as not new.
     */
    private boolean isNewHtml(String html) {
        return (html == null || html.equals(lastHtml)) == false;
    }

    private void updateControls() {
        // Find seekbar and set initial track length, track position, and
        // update handler
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service holds this playlist, the bar is enabled and set from the service's
            // duration and position; a position or duration of -1 is shown as "0:00".
            if (audioService != null && isServicePlaylistCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it has not been set since the view was
                    // cached, or when it still shows the placeholder, so an error or status line
                    // is not overwritten.
                    if (titleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    int length = audioService.getDuration();
                    text = length != -1
                            ? TimeFormatter.format(length)
                            : "0:00";
                    setTotalTime(text);
                    if (audioService.isPlaying()) {
                        // While playing, the first progress tick is scheduled one second out;
                        // progressRunnable then reschedules itself.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Set callback to handle when user moves the seekbar to a
                // different position
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlaylistCurrent())
                                audioService.seekTo(progress);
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
                // Without a matching service, everything is reset to the idle layout and the list
                // is redrawn so that no row still looks active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter rv = recyclerView.getAdapter();
                if (rv != null)
                    rv.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is placed on the manager class before the SAVE intent starts, because the
     * service saves whatever playlist is stored there.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev731714.app805204.Audio621957.PlaylistManager.action.SAVE",
                null,
                this,
                Audio621957_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621957_playlist.json");
        Audio621957_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void saveScrollPosition() {
        if (layoutManager == null)
            return;

        // The first fully visible row is saved, or 0 when none is, along with the player state
        // name and the current track; commit writes synchronously, so the values exist before the
        // activity can be killed.
        int startIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (startIndex == RecyclerView.NO_POSITION)
            startIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", startIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int startIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(startIndex);
        }
    }

    /**
     * The adapter is created on the first call and reused afterwards with the new playlist, and
     * the saved scroll position is then restored. Pending auto-play follows the same rule as the
     * service connection, and it is cleared whenever either request was checked while a service
     * was bound.
     */
    private void refreshTrackList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio621957));
        } else {
            PlaylistAdapter rv = (PlaylistAdapter) recyclerView.getAdapter();
            if (rv != null)
                rv.setPlaylist(playlist);
        }

        restoreScrollPosition();

        // A playlist that arrives after the cache service connected is synced here.
        if (cacheService != null) {
            cacheTask = new CacheStateTask();
            cacheTask.owner = Audio621957.this;
            cacheTask.execute();
        }

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean foundPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !foundPlaying)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                boolean foundPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !foundPlaying)) {
                    playTrack(0);
                }
            } else
                return;

            autoPlayPending = false;
        }
    }

    /**
     * SHUFFLE tints the icon with the primary color and keeps its drawable; SEQUENTIAL resets the
     * drawable and uses the accent color. An unknown mode falls back to the SEQUENTIAL look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon with the primary color, ALL_TRACKS uses the plain
     * icon with the primary color, and OFF uses the plain icon with the accent color. For
     * ALL_TRACKS the final SRC_IN filter replaces the filter set two lines earlier.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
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
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * loadShuffleMode returns null only when the preferences object is null; otherwise the stored
     * name, or SEQUENTIAL by default, wins over the playlist and the service. The fallback chain
     * is playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same precedence as getShuffleMode: the stored REPEAT_MODE (default OFF), then the playlist,
     * then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Shuffles the local playlist first. The service's playlist is shuffled separately only when
     * its order differs from the local one (or there is no local playlist), so a shared instance
     * is not shuffled twice. The mode is persisted under PLAYLIST_MODE, and a toast is shown only
     * when a prompt is given.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode mode, String prompt) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * Starting the blink needs only the timer; the view null check happens in each tick.
     */
    private void startBlink() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    /**
     * Stops the timer and forces the time visible again, so that a stop during the hidden phase
     * does not leave the label blank; nothing happens when the time view has not been looked up
     * yet.
     */
    private void stopBlink() {
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Make sure the progress bar and timers are reset when no track is loaded
    private void resetProgress() {
        // The seek bar is looked up again if onStop dropped it, so a reset after restart still
        // reaches the view.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Both time setters look their view up on first use and quietly do nothing when the layout
     * lacks it.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, and persists
     * it under REPEAT_MODE, which getRepeatMode reads before either object.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String prompt) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * One private preferences file holds the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app805204.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // Enum valueOf throws IllegalArgumentException if the stored string is not a
            // ShuffleMode constant name.
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // Enum valueOf throws IllegalArgumentException if the stored string is not a
            // RepeatMode constant name.
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    /**
     * Records the slot and track before anything else, because the grant may arrive later through
     * onRequestPermissionsResult. Without the permission, either a rationale dialog asks first or
     * the system prompt opens at once. With the permission already held, the sound is set
     * immediately and the pending fields are cleared.
     */
    private void requestStoragePermission(int setting, int index) {
        pendingRequestCode = setting;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending slot (1 to 3), which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio621957.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, setting);
            }
        } else {
            switch (setting) {
                case 1:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the pending slot and track, then asks the user to open the system write-settings
     * page for this package. Returning from that page arrives in onActivityResult under request
     * code 50, which goes on to the storage-permission step; cancelling or declining clears the
     * pending fields.
     */
    private void requestWriteSettings(int setting, int index) {
        pendingRequestCode = setting;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
                        startActivityForResult(intent, 50);
                    }
                    break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Writing system settings needs no special grant before API 23 (M); from M on,
     * Settings.System.canWrite reports the grant.
     */
    private boolean canWriteSettings() {
        return
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                        || Settings.System.canWrite(this);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or an
     * outside tap goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * statusText is updated even when the title view is missing, so the text survives into the
     * saved state and later comparisons.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // Hands the freshly loaded playlist to the service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Only a service that already has a playlist needs reconciling; otherwise the new list is
        // handed over directly. When the service's list differs from the activity's playlist
        // field, it must still be the same playlist by identity, or the method returns without
        // handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist pl = audioService.getPlaylist();
            if (pl != null) {
                Playlist.prepare();
                if (!pl.isEqualTo(playlist)) {
                    if (!pl.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // as an item and then by URL; when neither search matches, the index stays -1
                    // and the new list's cursor is left as it was.
                    int index = pl.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(pl.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state, so rows draw the correct playing
                // or paused marker before the next broadcast.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * All playback broadcasts are ignored unless the service holds this playlist, so another
     * screen's playback cannot drive these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlaylistCurrent())
                return;

            if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with enum valueOf, which throws
                // IllegalArgumentException on a null or unknown name.
                switch (AudioService.PlayerState.valueOf(stateText)) {
                    // Preparing shows the new title, shows the pause button and zeroes the
                    // progress. Stopped resets progress and blanks the title unless it already
                    // shows the placeholder. Playing runs updateControls, which also restarts the
                    // one-second ticks. Paused starts the blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the row markers follow the player.
                RecyclerView.Adapter rv = recyclerView.getAdapter();
                if (rv != null)
                    rv.notifyDataSetChanged();
            } else if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows the placeholder; while the service is stopped, real
                // text is blanked instead, unless the title already shows the placeholder.
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        value = "";
                }
                setTrackTitle(value);
            } else if ("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Handles the manager's results. A load or an expansion replaces the playlist, keeps the
     * user's stored modes, syncs the service and refreshes the list; a failed load falls back to
     * expanding from resources; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev731714.app805204.Audio621957.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced, so it compares the
                // service's list with the old playlist: true when the service holds no list or
                // holds the same one as before.
                boolean isSamePlaylist =
                        audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio621957_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    // A loaded playlist is written back at once, with the stored modes applied, so
                    // the file reflects them.
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if (audioService != null) {
                        // As in the service connection, a paused service on this playlist gets the
                        // time blink here, because no state broadcast will arrive to start it.
                        if (isServicePlaylistCurrent() && audioService.getState() == AudioService.PlayerState.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app805204.Audio621957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app805204.Audio621957.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED but without a save, since expandPlaylist asks
                // the service to save after expanding; the spinner stops whether or not a playlist
                // was delivered.
                boolean isSamePlaylist =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio621957_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpin();
            } else if ("com.mivorio.dev731714.app805204.Audio621957.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev731714.app805204.Audio621957.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // The status extra is parsed with enum valueOf; only ERROR_EXPANDING has an
                    // effect, which is to stop the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * With the refresh item present, its action view is expanded to show progress. Otherwise the
     * request is remembered in refreshSpinning, and onCreateOptionsMenu starts the spin once the
     * item exists.
     */
    private void startRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if there is one and always clears the remembered request, so a
     * rebuilt menu does not start spinning again.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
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
     * Each tick copies the service position to the seek bar and the time label, then reschedules
     * itself one second later only while the service is still playing. Once playback stops the
     * ticks end, and updateControls starts them again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // The seek bar field is read once per tick, so a tick running after onStop has
                // cleared the field does nothing.
                SeekBar seekBar = Audio621957.this.seekBar;
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
}
