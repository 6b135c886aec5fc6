/*
 * Shows a playlist of audio tracks with a play bar, and drives playback through a bound
 * AudioService while a bound AudioCacheService tracks downloaded copies of tracks. The playlist is
 * either built directly from resource arrays or loaded and expanded by the
 * Audio621893_PlaylistManager service. That service's results come back as local broadcasts, which
 * replace the activity's playlist and hand it to the playback service. onStart binds both services
 * and registers four local broadcast receivers, and onStop saves the playlist, unbinds the
 * services and unregisters the receivers, so bindings and receivers are active between those two
 * calls. Shuffle and repeat modes persist in shared preferences. Per-track context menus set
 * system sounds, share text, manage downloads and open a track info dialog that background
 * metadata tasks fill in.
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
import android.support.v4.view.MenuItemCompat;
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
 * Activity behind the audio playlist screen. List clicks, context menu picks and control buttons
 * end either in intents sent to AudioService or in changes to the local playlist. Broadcasts from
 * the services flow back through the inner receivers to update the play bar. It implements the
 * adapter's item click and context menu listener interfaces itself, which is why
 * refreshPlaylistView passes this to the adapter constructor.
 */
public class Audio621893 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    // Shared Preferences keys
    private static final String PREFS = "com.mivorio.dev731714.app805204.AudioActivity";
    /**
     * Key for the shuffle mode, stored as the enum constant's name. getStoredShuffleMode reads it
     * back with valueOf, so a stored name that no longer matches a ShuffleMode constant makes that
     * read throw IllegalArgumentException.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Key for the repeat mode, stored as the enum constant's name and read back with
     * RepeatMode.valueOf, which throws IllegalArgumentException for a name that matches no
     * constant.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    private static boolean defaultVisible = true;

    /**
     * Static, so one helper is shared by every instance of this activity. In this class it is read
     * only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * These six strings are the content of the track info dialog (id 2). showTrackInfo fills them,
     * onPrepareDialog copies them into the dialog rows, and they are saved in onSaveInstanceState
     * and read back in onCreate so the dialog can be rebuilt after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The metadata fetch in flight for the track info dialog. It is cancelled when the progress
     * dialog is cancelled or the activity is destroyed, and showTrackInfo clears it once results
     * arrive.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared with a live stream's url by isDifferentFromLastBad. When the two match,
     * onPrepareDialog skips the network fetch and shows empty info instead. It is saved and
     * restored under the key "LastBad7Html", which must stay the same in both places.
     */
    volatile String lastBadHtml;
    /**
     * Item whose track info is being fetched. A non-null value restored in onCreate counts as
     * restoring the track info dialog, which changes the max age passed to startPlaylistLoad.
     */
    AudioItem pendingContextItem;
    // App state
    boolean showingTrackInfo;
    /**
     * Scroll offset of the dialog's description view. onSaveInstanceState captures it,
     * onPrepareDialog applies it after layout, and showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * Resource id handed to ActivityIndex.getTitle to build share text when no track text is
     * available.
     */
    int listeningToFallbackResId = -1;
    private View trackInfoView;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and set back to null in onStop. That pairing keeps any receiver from being
     * registered twice across start and stop cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Taken in onCreate. onStart and onStop use it to register and unregister the receivers, so it
     * must be set before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound becomes true when the connection arrives. serviceBinding is set before each
     * bindService call so that onStart does not bind a second time while a connection is still
     * pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Callback for the AudioService binding. On connect it takes the service instance, refreshes
     * the play bar, reconciles the two playlists, and carries out any auto-play left pending from
     * launch.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder is cast to ServiceBinder and its serviceRef yields the service object.
            // The checks on audioService below allow for that reference coming back empty.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // updatePlaybackUi reads audioService, so it must run after the assignment above.
            updatePlaybackUi();

            // The time text blinks while the service is paused on this activity's playlist.
            // PlaylistManagerReceiver does the same check after a playlist loads.
            if (audioService != null && isServicePlaylistActive()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // The two playlists are reconciled only when both exist. If the service already holds
            // a non-empty playlist that isSamePlaylist ours, the service's copy wins, so its current
            // index and play state survive. If the service holds nothing, ours is handed over
            // instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // It's the same conceptual playlist, so use
                        // the version from the service.
                        playlist = servicePlaylist;
                        // Each hand-over of a playlist to the service resets startIndex to 0 and
                        // clears the pending resume. The same pair of steps follows every
                        // setPlaylist call in this class.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The list adapter is switched to the service's copy so that rows show the
                        // service's current index and state.
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, or an empty one, so the activity's playlist
                    // becomes the service's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play is allowed only when the service is stopped, or paused on a different
                // playlist, so a track of this playlist that the user paused is not restarted. For
                // example, with the service paused on this same playlist, mayPlay is false and
                // nothing starts.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // A track index from the launch intent takes precedence over auto-play from the
                // start. Both are cleared after one attempt, whether or not playback started.
                // refreshPlaylistView carries the same logic, so whichever of the two first runs
                // with both a playlist and a service consumes the request.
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

            // getShuffleMode and getRepeatMode prefer the stored preferences, so the indicators
            // show the stored modes rather than the service's.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here. The audioService field keeps its last value.
            serviceBound = false;
        }
    };
    // Playlist detail cache
    private boolean cacheBound;
    /**
     * Instance of the cache service while bound. CacheSyncTask and the download context menu
     * actions call it directly, and fall back to starting the service by intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private PlaylistLoader cacheBinding;
    private CacheSyncTask cacheSyncTask;
    /**
     * Callback for the AudioCacheService binding. On connect it points the cache service at its
     * files and then starts a CacheSyncTask to reconcile cached state with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // switchFile is called before mergeFile, and the sync task below is started only after
            // both calls.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio621893_cache.dat");
            // When no playlist exists yet, the task's background step finds a null playlist and
            // reports no change. refreshPlaylistView starts another sync once a playlist arrives.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio621893.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };
    /**
     * True when the resource arrays describe a playlist that needs expanding. It chooses between
     * loading from disk and building from resources in onCreate, and it gates the save in onStop
     * and the reload in onRestart. It is kept across configuration changes in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. It is consumed by the
     * first auto-play attempt.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    // Layout views
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, set only when needRefreshAction keeps it in the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu exists. onCreateOptionsMenu replays
     * it, and it is saved in the instance state under "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh menu item stays in the menu. It is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    // Media player views
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Playback state
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * A single Toast reused by showToast, so each new message replaces the text of the last one
     * instead of queuing another toast.
     */
    private Toast defaultToast = null;
    private Playlist playlist;
    /**
     * Both colors are replaced by applyColors, which onCreate calls. The starting values are used
     * only until then.
     */
    private int primaryColor = -536870913;
    private int tintColor = -536870913;
    /**
     * These flags gate the ringtone, notification, alarm and share context menu entries, and the
     * share item in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blink tick. The visibility it sets is the opposite of the one it sets on the
     * next tick.
     */
    private boolean timeVisible = false;
    /**
     * Last vibrant color from the toolbar swatch, used as the background of the music controls
     * bar.
     */
    private int toolbarSwatchColor;
    /**
     * A no-argument Handler binds to the looper of the thread that creates it. The activity is
     * constructed on the main thread, so runnables posted here run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index to auto-play, taken from the launch intent's "AutoPlayTrack" extra on a fresh
     * create. -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text given to the title view. It is kept even when the view is missing, so it can be
     * saved, restored and compared with the no_track string.
     */
    private String statusText;
    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Before the time view has been looked up, a tick does nothing and timeVisible does
            // not change.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time text from the service and reposts itself every 1000 ms while
     * the service reports playing. The chain ends on the first run that finds playback stopped or
     * paused, or when the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int seekPosition = audioService.getPosition();
            // A position of -1 from the service shows as "0:00" in the time text.
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share text for an item. For example, title "Song", artist "A" and year "G", with
     * no album, give "Song (A, G)". A remote item also gets its uri appended. With no title, the
     * uri alone is used. The result is always wrapped in R.string.listening_to, so it is never
     * empty, even when the item or its fields are.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            // The title decides the format. With a title, artist, album and year may follow it,
            // and with no title only the url remains.
            String itemTitle = audioItem.title;

            if (itemTitle != null && itemTitle.length() > 0) {
                final String artistTitle = audioItem.artist;
                final String albumTitle = audioItem.album;
                final String genreTitle = audioItem.year;
                final boolean hasArtist = artistTitle != null && artistTitle.length() > 0;
                final boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                final boolean hasGenre = genreTitle != null && genreTitle.length() > 0;

                if (hasArtist || hasAlbum || hasGenre) {
                    // The parentheses are added only when at least one of artist, album or year
                    // is present. Present fields are joined with ", " in the fixed order artist,
                    // album, year.
                    itemTitle += " (";

                    if (hasArtist) {
                        itemTitle += artistTitle;

                        if (hasAlbum) {
                            itemTitle += ", " + albumTitle;
                        }

                        if (hasGenre) {
                            itemTitle += ", " + genreTitle;
                        }
                    } else if (hasAlbum) {
                        itemTitle += albumTitle;

                        if (hasGenre) {
                            itemTitle += ", " + genreTitle;
                        }
                    } else if (hasGenre) {
                        itemTitle += genreTitle;
                    }

                    itemTitle += ")";
                }

                // An item with a url gets it appended after a space, so title "Song" with no other
                // fields and url U gives "Song U" before wrapping.
                if (audioItem.hasUrl()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }

                    itemTitle += audioItem.url;
                }

                nowPlayingText = itemTitle;
            } else if (audioItem.url != null && audioItem.url.length() > 0) {
                nowPlayingText = audioItem.url;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Sets a playlist item as ringtone (request code 1), notification sound (2) or alarm sound
     * (3), once external storage write permission is granted. The pending fields are set first
     * because the rationale dialog, onRequestPermissionsResult and onActivityResult read them
     * later. When the permission is already granted the sound is set at once and the pending state
     * is cleared.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = position;

        // Without the permission there are two paths: a confirm dialog when the platform says a
        // rationale should be shown, otherwise a direct request. Either path ends in
        // onRequestPermissionsResult with requestCode.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Only the positive button requests the permission. Every other
                                // button, and the cancel listener below, drops the pending
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permissions
                                        ActivityCompat.requestPermissions(Audio621893.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The request code picks the sound type: 2, for example, sets TYPE_NOTIFICATION. An
            // unknown code sets nothing, but the pending state is still cleared below.
            switch (requestCode) {
                case 1:
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
     * milliseconds. The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the second of these starts an expansion.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        // Load previously expanded playlist from disk if possible
        final Intent expansionIntent = new Intent("com.mivorio.dev731714.app805204.Audio621893.PlaylistManager.action.LOAD",
                null,
                this,
                Audio621893_PlaylistManager.class);

        expansionIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621893_playlist.json");
        expansionIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(expansionIntent);
    }

    /**
     * Static entry point that forwards to the private showTrackInfo for code that holds a
     * reference to the activity.
     */
    static void showStreamMetadata(Audio621893 activity, AudioItem item, TrackMetadata info) {
        activity.showTrackInfo(item, info);
    }

    /**
     * Clears the task and pending item at once on the calling thread, then on the UI thread
     * removes the progress dialog, fills the track info fields and shows dialog 2. removeDialog
     * discards dialog 3, so its next showDialog builds it afresh through onCreateDialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        metadataTask = null;
        pendingContextItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String status = "";
                    // Set up track info
                    if (info != null && info != TrackMetadata.empty()) {
                        final String newline = System.getProperty("line.separator");
                        String name = info.getSongTitle();

                        // With item title "Radio" and song title "Tune" this gives "Radio", two
                        // line separators, then "Tune". An empty song title leaves just the item
                        // title.
                        trackInfoTitle = name.length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;

                        // The status text is five lines joined with the platform line separator:
                        // online or offline, current and unique listeners, peak listeners, max
                        // listeners, and bitrate.
                        status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        status += newline;
                        status += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        status += newline;
                        status += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        status += newline;
                        status += getString(R.string.metadata_max_listeners, info.maxListeners);
                        status += newline;
                        status += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = status;
                    // Artist, album and year are set to empty strings here, so onPrepareDialog
                    // hides those three rows for items shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show the dialog
                    showingTrackInfo = true;
                    // onPrepareDialog for id 2 reads the fields set above, so they must be
                    // assigned before this call.
                    showDialog(2);

                    isDifferentFromLastBad(item.url);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the current icon with the primary color without changing the drawable.
     * SEQUENTIAL and any other mode restore the shuffle drawable with the tint color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode everywhere it lives: the activity playlist, the service playlist, the
     * indicator, the preferences and an optional toast. Switching to SHUFFLE reshuffles the
     * activity playlist each time. The service playlist is reshuffled only when there is no
     * activity playlist or when its order differs from it, so a service playlist that already
     * matches the newly shuffled order keeps it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Set the shuffle mode on the activity playlist and on the service playlist, if any.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();

            if (e != null) {
                // commit writes synchronously, so getStoredShuffleMode sees the new mode as soon
                // as this method returns.
                e.putString(PLAYLIST_MODE, shuffleMode.name());
                e.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the tint color, ONE_TRACK the repeat-one icon in the
     * primary color, and ALL_TRACKS the plain icon in the primary color. Any other mode falls back
     * to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated first, then the activity playlist, the indicator and the stored
     * preference. getRepeatMode reads the preference first, so the stored value is what later
     * reads return.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // If there's an active service, set the mode on it as well.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();

            if (e != null) {
                e.putString(REPEAT_MODE, repeatMode.name());
                e.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The same listener is attached to both buttons, so callers tell them apart by switching on
     * which. Dismissing with back or outside the dialog goes to cancelListener and not to the
     * click listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * The pause button shows only when playing is true and the service is on this activity's
     * playlist. Otherwise the play button shows, so at any time exactly one of the two found
     * buttons is visible. For example, with the service playing another playlist, the play button
     * stays visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isServicePlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null url gives false, so the caller shows empty info without fetching. When lastBadHtml is
     * null, every non-null url counts as different.
     */
    private boolean isDifferentFromLastBad(String info) {
        return info != null && !info.equals(lastBadHtml);
    }

    /**
     * Used on Android M and later when the app may not write system settings. On confirmation it
     * opens the system screen for this package with request code 50, and onActivityResult then
     * retries the request with the pending values stored here.
     */
    private void requestWriteSettings(final int requestCode, final int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = position;

        final String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package in this uri selects which app's write-settings switch the
                        // system screen shows.
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    // Hands the given playlist to the service, carrying over the current
    // position and playback state from the service's playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // This happens only when the service already has a playlist. Otherwise the new
                // playlist is handed over below without carrying over an index or a state.
                Playlist.prepare();

                // The index is carried over only when the service's playlist is not equivalent to
                // the current one but isSamePlaylist the new one. A structurally different service
                // playlist causes an early return, and the service keeps its own list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only when it points at the item the service
                    // is actually playing. Otherwise the playing item is looked up in the new
                    // playlist, first as an item and then by url. For example, a track playing at
                    // index 3 in the old list that sits at index 5 in the new one gives index 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Current index isn't playing, so just search for it
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUrl(serviceItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // A failed lookup gives -1, which is not a valid index, so the new playlist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Now copy playback information
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            // Only startIndex is reset on this path. The auto-play setting is left as the service
            // had it.
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and its text
     * replaced on each call.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (defaultToast == null) {
                defaultToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (defaultToast != null) {
                defaultToast.setText(message);
                defaultToast.show();
            }
        }
    }

    /**
     * A customColor of -1 takes the primary color from the toolbar theme, keeping the previous
     * primaryColor when no theme is set. Any other value is used as given. The tint is the theme's
     * secondary color derived from that primary, or the primary itself without a theme. onCreate
     * calls this with -1 and onToolbarSwatchReady with the accent color.
     */
    private void applyColors(int customColor) {
        if (customColor == -1) {
            // Try to get a color from the toolbar theme.
            int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeRes != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarThemeRes));
            }
        } else {
            primaryColor = customColor;
        }

        // Choose a tint color based on the primary color.
        tintColor = primaryColor;

        int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeRes != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeRes), primaryColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);

        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);

        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);

        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);

        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleImage != null) {
            shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {
            repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream and, for ringtones only, that the device has
     * telephony. Each failed check ends in a toast. Passing all of them starts SetRingtoneService
     * with the item, the playlist folder and the sound type.
     */
    private void setItemAsSound(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundLabel(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use, so calls made before the layout exists are dropped
     * without error.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes the service play the track at position of this activity's playlist. The playlist index
     * is moved even when no service is bound, while playback starts only when both an adapter item
     * and a service exist. When the service is not bound yet the intent is also used to bind, and
     * onServiceConnected then refreshes the play bar.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is set in onCreate, and this line relies on that having happened.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            // Update the active service playlist to be the current playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Create an intent for communicating with the service.
            final Intent serviceStartIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The TRACK_INDEX extra tells the service which track of the newly set playlist to
            // start.
            serviceStartIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", position);
            startService(serviceStartIntent);

            // Empty title to force track name load
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceStartIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label. Any type other than notification, ringtone or
     * alarm throws IllegalArgumentException, so callers may pass only those three.
     */
    private String getSoundLabel(int soundType) {
        final int resId;

        switch (soundType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(resId);
    }

    /**
     * statusText is set even when no title view can be found, so the text survives for saving and
     * for comparison with the no_track string.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Starts an asynchronous expansion of the playlist described by the resource arrays. A fresh
     * playlist built from the expander is put into the manager's static slot before the service is
     * started. The service reads the files, titles, descriptions and types arrays, saves the
     * result to the JSON file, and answers with PLAYLIST_EXPANDED or ERROR, both of which stop the
     * spinner.
     */
    private void expandPlaylist() {
        // Expand a playlist asynchronously
        final Intent expansionIntent = new Intent("com.mivorio.dev731714.app805204.Audio621893.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio621893_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio621893/playlist_25";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The class name is the playlist id, which gives the activity's playlist a fixed id.
        expander.playlistId = getClass().getName();

        Audio621893_PlaylistManager.setLoadedPlaylist(expander.build());

        expansionIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621893_track_files);
        expansionIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621893_track_titles);
        expansionIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621893_track_descriptions);
        expansionIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621893_track_types);
        expansionIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621893_playlist.json");
        expansionIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expansionIntent);

        // The spinner stays until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startRefreshSpinner();
    }

    /**
     * Points the list at the current playlist, creating the adapter on the first call and swapping
     * the playlist on later calls. It then restores the scroll position, runs any pending
     * auto-play with the same rules as onServiceConnected, and resyncs cache state when the cache
     * service is known.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio621893));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // As in onServiceConnected, a track paused on this same playlist is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
        // A playlist that arrives after the cache service connected is synced here.
        if (audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio621893.this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Private mode keeps the file readable only by this app.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /**
     * Stored preference first, then the activity playlist, then the service, then OFF.
     * getStoredRepeatMode returns OFF when the key is missing, so the later fallbacks apply only
     * when no preferences object is returned. For example, with nothing stored, this gives OFF
     * even when the playlist is set to ALL_TRACKS.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getStoredRepeatMode();

        // If preference data is missing, try the UI playlist,
        // then the active service.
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

    /**
     * Same order as getRepeatMode, ending in SEQUENTIAL. A missing key already reads as
     * SEQUENTIAL, so the playlist and service values apply only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getStoredShuffleMode();

        // If preference data is missing, try the UI playlist,
        // then the active service.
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
     * A missing key gives OFF. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode mode = null;

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * A missing key gives SEQUENTIAL. An unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode mode = null;

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible. It also writes the
     * playlist's player state and current index next to it. onPause calls it, and so does the
     * refresh action before expanding.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /*
     * Checks whether the service's playlist has the same structure as the activity's playlist.
     */
    private boolean isServicePlaylistActive() {
        // isSamePlaylist compares structure, not identity, so a playlist restored from disk still counts
        // as active.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M the check is skipped and writing is taken as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Defaults to true when no TelephonyManager is returned. Only PHONE_TYPE_NONE counts as having
     * no telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Until the options menu exists, the request is only remembered, and onCreateOptionsMenu calls
     * this again to start the spinner. Once the spinner starts, the remembered request is cleared.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * The remembered request is cleared even when no menu item exists, so a later menu creation
     * does not start a spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * Refreshes the whole play bar from the service. The seek bar is looked up again on every
     * call, and nothing happens when it cannot be found. When the service is on this activity's
     * playlist the bar, title, times and buttons show its track. Otherwise everything resets to
     * zero and the "no track" title.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isServicePlaylistActive()) {
                seekBar.setEnabled(true);

                // With no track loaded, only the progress is reset. The title and times keep their
                // last values.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached, no text is set or
                    // it shows no_track. That way text already set from a NOW_PLAYING_TEXT_CHANGED
                    // broadcast is not overwritten. playTrack clears titleView to force this
                    // branch.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set initial time value
                    int currentTime = audioService.getPosition();
                    String currentTimeStr;
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        currentTimeStr = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeStr = "0:00";
                    }
                    setCurrentTime(currentTimeStr);

                    // Set duration
                    int totalTime = audioService.getDuration();
                    String totalTimeStr;
                    if (totalTime != -1) {
                        totalTimeStr = TimeFormatter.format(totalTime);
                    } else {
                        totalTimeStr = "0:00";
                    }
                    setTotalTime(totalTimeStr);

                    // Starts the progress update chain, which keeps posting itself while playback
                    // continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only changes made by the user are handled. A drag seeks the service only while
                // it is on this playlist, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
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

                // The blink is stopped so the reset "0:00" stays visible.
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Places the current playlist in the manager's static slot before starting the save, so the
     * service has the playlist to write to the JSON file. The PLAYLIST_SAVED answer is received
     * but changes nothing here.
     */
    private void savePlaylist() {
        // Save modified playlist to disk
        final Intent playlistSaveIntent =
                new Intent("com.mivorio.dev731714.app805204.Audio621893.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio621893_PlaylistManager.class);

        playlistSaveIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621893_playlist.json");

        // Keep playlist in manager so it can be saved in a background thread
        Audio621893_PlaylistManager.setLoadedPlaylist(playlist);

        startService(playlistSaveIntent);
    }

    /**
     * Visibility is forced back to VISIBLE because the blink may have stopped while the text was
     * hidden.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu for a row. Each entry's group id names the action and its item id
     * carries the row position, and onContextItemSelected decodes both. Group 6 is track info,
     * added only when the item exists, and groups 1 to 4 are ringtone, notification sound, alarm
     * sound and share. Ringtone also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && (hasTelephony())) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621893_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the system write-settings screen. When writing is now allowed
     * and a request is pending, it is retried through setSoundWithPermission, which still checks
     * storage permission. When writing is not allowed, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the play bar buttons by view id. Play, pause and stop send actions to the
     * service. Previous and next do so only when the service is on this playlist, and otherwise
     * just move the local index. The two indicators cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Make sure the playlist being played is up to date
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Start the service to play the current playlist from the current position.
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Plays from the playlist's current index, or from 0 when there is no
                    // playlist.
                    playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service is on another playlist or none, the local index moves without
                // starting playback, and the list is redrawn to show the new current row. The next
                // button works the same way.
                if (isServicePlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isServicePlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Get the current stored shuffle mode
                final Playlist.ShuffleMode oldMode = getShuffleMode();
                final String newModeStr;

                // A two-way toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newModeStr = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, newModeStr);
                } else {
                    newModeStr = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, newModeStr);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Get the current stored repeat mode
                final Playlist.RepeatMode oldMode = getRepeatMode();
                final String newModeStr;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step shows a toast
                // naming the new mode.
                switch (oldMode) {
                    case OFF:
                        newModeStr = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, newModeStr);
                        break;
                    case ONE_TRACK:
                        newModeStr = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, newModeStr);
                        break;
                    case ALL_TRACKS:
                        newModeStr = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, newModeStr);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles a pick from a row's context menu. The group id selects the action and the item id is
     * the row position. An item id of -1 goes straight to the superclass. Group 6 opens the track
     * info flow, and every other group is handled in the switch below.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The entry index in the adapter is passed in the item ID
        final int adapterIndex = item.getItemId();

        if (adapterIndex != -1) {
            final int groupId = item.getGroupId();

            if (groupId != 6) {
                switch (groupId) {
                    case 1: // "Set as ringtone" selected
                        // Each sound entry checks the write-settings permission first. The storage
                        // permission is then checked inside setSoundWithPermission. The same
                        // pattern follows for notification and alarm.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, adapterIndex);
                            } else {
                                requestWriteSettings(1, adapterIndex);
                            }
                        }
                        break;
                    case 2: // "Set as notification sound" selected
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, adapterIndex);
                            } else {
                                requestWriteSettings(2, adapterIndex);
                            }
                        }
                        break;
                    case 3: // "Set as alarm sound" selected
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, adapterIndex);
                            } else {
                                requestWriteSettings(3, adapterIndex);
                            }
                        }
                        break;
                    case 4: // "Share" selected
                        if (shareEnabled) {
                            Intent sendIntent = null;

                            if (playlist != null) {
                                final AudioItem playlistItem = playlist.getItem(adapterIndex);

                                if (playlistItem != null) {
                                    String nowPlayingText = buildNowPlayingText(playlistItem);

                                    if (nowPlayingText.length() == 0) {
                                        nowPlayingText = getString(R.string.listening_to, ActivityIndex.getTitle(this, listeningToFallbackResId));
                                    }

                                    sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (sendIntent != null) {
                                startActivity(sendIntent);
                            }
                        }
                        break;
                    // Download and play: a PLAY intent for AudioService is wrapped in a
                    // PendingIntent and given to the cache service, to be fired when the download
                    // completes. It carries the track index, the playlist id, the manager's action
                    // prefix, the title, and a PendingIntent that loads the saved playlist file.
                    // Live streams and items that cannot be downloaded are skipped.
                    case 11: // Download and play
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(adapterIndex);

                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // The request code of each PendingIntent needs to be unique.
                                int startIntentId = IdGenerator.next();

                                // This is the same playlist object, not a copy.
                                Playlist playlistCopy = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY", null, this, AudioService.class);

                                playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", adapterIndex);
                                playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);

                                if (playlistCopy != null) {
                                    playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", playlistCopy.id);
                                }

                                playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX", Audio621893_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio621893_PlaylistManager.createLoadIntent(this, "Audio621893_playlist.json");

                                playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent onCompleteIntent = PendingIntent.getService(this, startIntentId, playIntent, 0);

                                if (onCompleteIntent != null) {
                                    // A bound cache service is called directly. Otherwise the
                                    // cache service is started with a DOWNLOAD intent that carries
                                    // the same PendingIntent and autoplay set to true.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadAudio(audioItem.url, false, true, onCompleteIntent);
                                    } else {
                                        Intent serviceIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                                        serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                                        serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT", onCompleteIntent);

                                        startService(serviceIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Same as download and play but without a completion intent, and autoplay set
                    // to false when sent by intent.
                    case 12: // Download
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(adapterIndex);

                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent serviceIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                                    serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                } else {
                                    audioCacheService.download(audioItem.url);
                                }
                            }
                        }
                        break;
                    case 13: // Cancel download
                        // Cancelling needs the bound cache service. Without it, this entry does
                        // nothing.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(adapterIndex);

                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.url);
                            }
                        }
                        break;
                    // Groups 14 and 15 both play the track at the row position.
                    case 14:
                    case 15: // Play track
                        playTrack(adapterIndex);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16: // Pause
                        // Pause and stop act only when the service is on this playlist and the row
                        // is its current track, so picking them on any other row does nothing.
                        if (audioService != null && playlist != null &&
                                (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterIndex))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                        break;
                    case 17: // Stop
                        if (audioService != null && playlist != null &&
                                (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterIndex))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                        break;
                    // Restart: the current track of the service is sought to 0, and its saved
                    // progress in the cache is reset. For any other row only the saved progress is
                    // reset, which needs the cache service. The list is redrawn only when
                    // something changed.
                    case 18: // Restart track
                        if (audioService != null && playlist != null) {
                            boolean changed = false;

                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUrl(adapterIndex), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUrl(adapterIndex), 0);
                                changed = true;
                            }

                            if (changed) {
                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19: // Delete cached file
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(adapterIndex);

                            if (audioItem != null) {
                                // Without a bound cache service, the delete goes out as a DELETE
                                // intent for the item's url.
                                if (audioCacheService == null) {
                                    Intent serviceIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                                    startService(serviceIntent);
                                } else {
                                    audioCacheService.deleteCached(audioItem.url);
                                }
                            }
                        }
                        break;
                    default:
                        // Groups not listed above go to the superclass.
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Track info
                AudioItem audioItem = playlist.getItem(adapterIndex);

                // Showing dialog 3 triggers onPrepareDialog, which starts the metadata fetch for
                // the item stored in pendingContextItem.
                if (audioItem != null) {
                    pendingContextItem = audioItem;
                    showDialog(3);
                }
            }
            // Handled groups return true even when their enabled flag is off and nothing happened.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Wires the play bar and list, restores saved state, reads launch extras, and then either
     * starts loading the playlist or builds it from resources. The order matters: the saved state
     * and autoPlay flags must be set before refreshPlaylistView can run the auto-play logic, and
     * the buttons must be found after the music controls stub is inflated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoringTrackInfo;
        final boolean autoPlay;
        final boolean startedFromNotification;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio621893_activity_title);

        // The music controls come from a ViewStub and are inflated here, before any button
        // lookups. If inflation yields no view, the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own ID, so findViewById(R.id.music_controls) still
            // finds it later.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();

            if (view == null) {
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that content changes do not alter its own size, so it can
        // skip relayout of itself on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingContextItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingContextItem != null) {
                // A fetch in progress when the state was saved also counts as restoring track
                // info, even if the dialog itself was not showing.
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The saved title text is put back at once, since the service may not reconnect for a
            // while.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        final Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // The AutoPlayTrack extra is read only on a fresh create, so a rotation does not start
            // the track again.
            autoPlayTrack = savedInstanceState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedFromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        } else {
            startedFromNotification = false;
        }

        // Auto-play runs on a fresh launch only, and not when the activity was opened from a
        // notification.
        autoPlay = savedInstanceState == null && !startedFromNotification;
        autoPlayOnStart = autoPlay;

        // If the manager is already loading, no second load starts and this instance waits for its
        // broadcast. The flags are set only on a fresh create, because a recreated activity gets
        // them from the saved state, and the spinner is shown if an expansion is running.
        if (!Audio621893_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio621893_track_types, R.array.Audio621893_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 86400000 milliseconds, that is 24 hours, in the usual case, and 0
                // when the track info dialog is showing or being restored.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that needs no expansion is built synchronously from the resource
                // arrays and shown at once, with the stored shuffle and repeat modes.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio621893/playlist_25";
                final Playlist.PlaylistExpander configuredExpander = expander.fromResources(this,
                        R.array.Audio621893_track_files,
                        R.array.Audio621893_track_titles,
                        R.array.Audio621893_track_descriptions,
                        R.array.Audio621893_track_types);
                configuredExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                configuredExpander.shuffleMode = getShuffleMode();
                configuredExpander.repeatMode = getRepeatMode();
                configuredExpander.playlistId = getClass().getName();
                playlist = configuredExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio621893_track_types, R.array.Audio621893_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio621893_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme. onToolbarSwatchReady may later replace them
        // with the swatch's accent color.
        applyColors(-1);
    }

    /**
     * Builds the managed dialogs. Id 2 is the track info dialog, whose inflated view is kept in
     * trackInfoView so that onPrepareDialog can fill it. Id 3 is an indeterminate progress dialog
     * whose cancel stops the fetch in flight. Each managed dialog is built once and reused until
     * removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on OK and on cancel keeps a later rotation from
                        // showing the dialog again.
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            case 3: // Getting track info
                dialog = new ProgressDialog(this);
                ProgressDialog progress = (ProgressDialog) dialog;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling with no task in flight leaves the fields and the dialog as
                        // they are.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingContextItem = null;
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
     * The share item is pinned to the action bar with its icon, or removed when sharing is off.
     * The refresh item is kept only when the playlist can be expanded, and a spinner requested
     * before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
                startRefreshSpinner();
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

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the fetch in flight and drops the service reference. The service connection itself
     * was already released in onStop.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingContextItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Repeat choices need a playlist. Without one they fall through to the superclass. Shuffle
     * choices apply the mode and then also reach the superclass. Share builds its text from the
     * service's current track when it has one, otherwise from the playlist's current item,
     * otherwise from the fallback title.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode newRepeatMode;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    return true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case R.id.refresh:
                // Expand a playlist asynchronously
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                return true;
            case R.id.share:
                String nowPlayingText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String serviceText = audioService.getNowPlayingText();

                    // The service text counts only when it is non-empty and is not the no_track
                    // placeholder.
                    if (serviceText != null && serviceText.length() > 0
                            && !serviceText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, serviceText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    // The current item's url is appended after a space, or stands alone when there
                    // is no service text.
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // With no usable text, the fallback title from listeningToFallbackResId is shared.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ActivityIndex.getTitle(this, listeningToFallbackResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);

                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving here keeps the list position even if the process is killed while paused.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For id 2 it copies the track info fields into the dialog. For id 3
     * it starts the metadata fetch whose result replaces the progress dialog with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title string.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Artist, album, year, status and description each follow one rule: the
                    // heading, the separator line and the text show together when the value is
                    // non-empty, and all three are GONE otherwise.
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
                                // The scroll is posted so it runs after the dialog view has been
                                // laid out with its new text. Scrolling earlier could land on a
                                // shorter view.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Dialog 3 starts a metadata fetch based on the item's type. Live streams use
                // MetadataFetchTask, unless this uri is the last one that failed, in which case
                // empty info is shown. Assets use AssetInfoTask. Everything else uses
                // StreamInfoTask. Each branch returns, so the fallback at the end runs only
                // when no item is pending.
                final AudioItem actualItem = pendingContextItem;

                if (actualItem != null) {
                    if (actualItem.type.isLiveStream()) {
                        // Live sources
                        if (isDifferentFromLastBad(actualItem.url)) {
                            pendingContextItem = actualItem;

                            Audio621893Closure16 callback = new Audio621893Closure16(this, actualItem);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{actualItem.url});
                            return;
                        }

                        showTrackInfo(actualItem, TrackMetadata.empty());
                        return;
                    }

                    pendingContextItem = actualItem;
                    Audio621893Closure17 callback = new Audio621893Closure17(this, actualItem);

                    if (actualItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        metadataTask = assetTask;

                        try {
                            String assetFileName = actualItem.url;
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            // A folder "sounds" and file "a.mp3" give "sounds/a.mp3". A null or
                            // empty folder leaves just "a.mp3".
                            String assetPath = playlistFolder != null && !"".equals(playlistFolder)
                                    ? playlistFolder + "/" + assetFileName : assetFileName;

                            // openFd throws IOException when the asset cannot be opened. The catch
                            // clears the task and the pending item and posts Audio621893Closure18
                            // instead.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingContextItem = null;

                            if (handler != null) {
                                handler.post(new Audio621893Closure18(this, actualItem));
                            }
                            return;
                        }
                    }

                    StreamInfoTask remoteTask = new StreamInfoTask(callback);
                    metadataTask = remoteTask;
                    remoteTask.execute(new String[]{actualItem.url});
                    return;
                }

                // Reached only when no item is pending, for example when dialog 3 is shown without
                // a context pick. It then posts Audio621893Closure19.
                if (handler != null) {
                    handler.post(new Audio621893Closure19(this));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu shuffleSubMenu;

        // Checks the radio entries that match the current shuffle and repeat modes. These come
        // from getShuffleMode and getRepeatMode, so the stored preferences win.
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            shuffleSubMenu = menuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                boolean noShuffle = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                int shuffleItemId = noShuffle ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleItemId);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            // The shuffleSubMenu variable is reused here for the repeat submenu.
            shuffleSubMenu = menuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int repeatItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the "off" entry.
                    default:
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatItem = shuffleSubMenu.findItem(repeatItemId);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 set the matching sound only when the first result is granted. An empty result,
     * which means the request was cancelled, or a denial does nothing. The pending state is
     * cleared after every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. A playlist the manager last expanded is
     * expanded again, and a saved one is reloaded with a 24-hour max age. Any other status leaves
     * the current playlist in place.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio621893_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info, title and refresh state under the same keys onCreate reads. The
     * dialog's scroll offset is captured only while the dialog is showing. Otherwise the last
     * known trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingContextItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingContextItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service unless it is bound or binding, binds the cache service unless it
     * is bound, and registers the four receivers. updatePlaybackUi runs before any connection
     * callback, so it shows whatever audioService holds now, and onServiceConnected refreshes it
     * again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // PLAYER_TYPE is sent as 0 here, as in the other play intents of this class.
            Intent audioIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);

            bindService(audioIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.Audio621893.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621893.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621893.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621893.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves the playlist unless a save is already running, cancels the cache sync, unbinds both
     * services, and unregisters the receivers. unbindService does not call onServiceDisconnected,
     * so the bound flags are cleared here by hand. The cached seek bar and title view are dropped
     * so that the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save modified playlist to disk if it isn't already being saved
        if (playlistExpandable && !Audio621893_PlaylistManager.isSaving(this)) {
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
        stopTimeBlink();
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * A vibrant color of -1 leaves the music controls background unchanged. The accent color
     * always goes to applyColors, where -1 again selects the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int accentColor) {
        if (vibrantColor != -1) {
            LinearLayout musicControls;

            toolbarSwatchColor = vibrantColor;
            musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Sets audio_main as the layout. Every view looked up in this class by id comes from it or
        // from the music controls inflated in onCreate.
        setContentView(R.layout.audio_main);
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
     * Handles the playlist manager's answers. A load or an expansion replaces the activity
     * playlist and syncs it to the service, a failed load starts an expansion, and an
     * ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev731714.app805204.Audio621893.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playTrackWhenPlayerConnects = true;

                // Decided before the playlist is replaced, so it compares against the previous
                // activity playlist. It is false with no service, or when the service holds a
                // different playlist, so a service playing another list keeps it. It is true when
                // the service has no playlist or the same one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playTrackWhenPlayerConnects = false;
                }

                // Configuration data should already be initialized from shared preferences
                final Playlist.RepeatMode restoredRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode restoredShuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio621893_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = restoredRepeatMode;
                    playlist.shuffleMode = restoredShuffleMode;

                    // Order matters: the service sync must see the new playlist before
                    // refreshPlaylistView runs auto-play, and the indicators are refreshed after
                    // the list.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (playTrackWhenPlayerConnects) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isServicePlaylistActive()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app805204.Audio621893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded from disk, so the playlist is rebuilt by expanding the
                // resources.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app805204.Audio621893.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playTrackWhenPlayerConnects = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playTrackWhenPlayerConnects = false;
                }

                // Configuration data should already be initialized from shared preferences
                final Playlist.RepeatMode restoredRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode restoredShuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio621893_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = restoredRepeatMode;
                    playlist.shuffleMode = restoredShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playTrackWhenPlayerConnects) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager's slot held no playlist.
                stopRefreshSpinner();

            } else if ("com.mivorio.dev731714.app805204.Audio621893.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev731714.app805204.Audio621893.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra is an enum name. Only ERROR_EXPANDING has an effect here.
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);

                    switch (statusValue) {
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
     * Updates the play bar from the playback service's broadcasts. Every broadcast is ignored
     * unless the service is on this activity's playlist, so a track from another playlist never
     * changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isServicePlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);

                switch (state) {
                    // Preparing shows the pause button and a zero position ahead of playback.
                    // Playing rebuilds the whole bar through updatePlaybackUi. Paused starts the
                    // blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // On stop the title is blanked, unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                    }
                    break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so that row highlights follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)) {
                // Before updatePlaybackUi has found the seek bar, position broadcasts are dropped.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A non-empty text that arrives after a stop is
                // blanked unless the title already reads no_track, which keeps a stopped player's
                // title empty.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");

                // An error message replaces the title text, and a broadcast without a message
                // changes nothing.
                if (text != null) {
                    setTrackTitle(text);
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
     * Background check that brings cache records into line with the files on disk and with the
     * service's current track. The creator sets activity before execute. doInBackground returns
     * whether any record changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio621893 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // The playlist and the service are read once at the start, so later changes to the
            // activity fields do not affect this run.
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean onPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, its item is not used. The playing
                    // checks below are then decided by onPlaylist alone.
                    AudioItem servicePlayingItem = onPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = currentPlaylist.size();

                    // Each loop checks isCancelled, so onStop's cancel ends the scan early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);

                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.url;

                        boolean servicePlayingURI = audioItem.matches(servicePlayingItem);

                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(uri);

                            // A record flagged as cached keeps the flag only when caching is
                            // enabled, the record has a file name and that file exists. Otherwise
                            // the flag is cleared.
                            if (item.cached) {
                                String path = null;

                                if (cacheEnabled && activity.audioCacheService != null) {
                                    if (item.fileName != null && item.fileName.length() > 0) {
                                        path = activity.audioCacheService.getFilePath(item.fileName);
                                    }
                                }

                                if (path != null && new File(path).exists()) {
                                    // It checks out.
                                } else {
                                    // The item is flagged as cached but the file is missing or the cache is off.
                                    activity.audioCacheService.setItemFlag(uri, false);

                                    // The backing data has changed, so notify the adapter
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                String path = null;

                                if (cacheEnabled && activity.audioCacheService != null) {
                                    if (item.fileName != null && item.fileName.length() > 0) {
                                        path = activity.audioCacheService.getFilePath(item.fileName);
                                    }
                                }

                                if (path != null && new File(path).exists()) {
                                    // It checks out. Set the cache flag on it.
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    // The file is missing or the cache is off. Reset it.
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            // The state is taken from the CacheItem fetched before the updates
                            // above.
                            CacheItem.CacheState oldState = item.state;

                            // If automatic caching is on and this is a queued item, attempt to download it.
                            if (autoCache && oldState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.url);
                                }
                            } else if (oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING) {
                                if (!onPlaylist || !servicePlayingURI) {
                                    // It's "playing" but it's not the currently-playing item; set it to be stopped.
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Do this after the cache processing so state will propagate to the UI
                        // even if it isn't actually cached.
                        if (onPlaylist && servicePlayingURI) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }

                                changed = true;
                            } else if (audioService.isPaused()) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run. No playing states are set or
                    // cleared.
                    int count = currentPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);

                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.url;

                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(uri);

                            if (item.cached) {
                                String path = null;

                                if (cacheEnabled && activity.audioCacheService != null) {
                                    if (item.fileName != null && item.fileName.length() > 0) {
                                        path = activity.audioCacheService.getFilePath(item.fileName);
                                    }
                                }

                                if (path != null && new File(path).exists()) {
                                    // It checks out.
                                } else {
                                    // The item is flagged as cached but the file is missing or the cache is off.
                                    activity.audioCacheService.setItemFlag(uri, false);

                                    // The backing data has changed, so notify the adapter
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                String path = null;

                                if (cacheEnabled && activity.audioCacheService != null) {
                                    if (item.fileName != null && item.fileName.length() > 0) {
                                        path = activity.audioCacheService.getFilePath(item.fileName);
                                    }
                                }

                                if (path != null && new File(path).exists()) {
                                    // It checks out. Set the cache flag on it.
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    // The file is missing or the cache is off. Reset it.
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object changedBoxed) {
            Boolean changed = (Boolean) changedBoxed;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
