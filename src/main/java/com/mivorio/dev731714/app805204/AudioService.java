/*
 * Plays one track at a time: play opens a fresh MediaPlayer for the item, onPrepared starts it,
 * onCompletion advances the list and plays again, and onError or a failed setup stops and reports.
 * setState is the single place the player state changes; it mirrors the state into the list's
 * playerState, rebuilds the foreground notification and broadcasts. Commands come through
 * onStartCommand from screens and from the notification's buttons. The static map of loaded lists
 * and the running instance let PlaylistManager worker threads hand in lists, and a main-thread
 * post may then restart playback.
 */
package com.mivorio.dev731714.app805204;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of the playlist a screen hands over. Screens bind to it and send it their
 * commands with startService, so playback outlives the screen. Every change is broadcast locally
 * on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The names are persisted with name(): keep the spelling. */
    public enum PlayerState {
        /**
         * The names go out in EXTRA_STATE through name().
         */
        Stopped, Preparing, Playing, Paused
    }

    /**
     * Prefix of every action, broadcast and extra below, so each is unique to this app.
     */
    private static final String PACKAGE = "com.mivorio.dev731714.app805204";
    private static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    private static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    private static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";

    /**
     * STATE_CHANGED carries EXTRA_STATE and EXTRA_PLAYER_TYPE, POSITION_CHANGED
     * EXTRA_SEEK_POSITION, NOW_PLAYING_TEXT_CHANGED EXTRA_NOW_PLAYING_TEXT and ERROR
     * EXTRA_ERROR_MESSAGE, while TRACK_CHANGED has none.
     */
    private static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";

    /**
     * TRACK_INDEX and PLAYLIST_ID are read from PLAY requests; the id is the key into the loaded
     * lists.
     */
    private static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
    private static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
    /**
     * Kept apart from the cache workers' ids 2 and 3, so those notifications never replace this
     * one.
     */
    private static final int NOTIFICATION_ID = 1;

    /** Lists the PlaylistManagers have loaded, by playlist id (any thread). */
    private static final Map<String, Playlist> loadedPlaylists = new HashMap<String, Playlist>();
    /** The running service, if any (main thread). */
    private static AudioService runningService;

    /** Set to 0 by the screens at every hand-off. */
    public int startIndex;

    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    /**
     * Set only in onPrepared and cleared by releasePlayer, so duration, position and seeking touch
     * the player only after preparation.
     */
    private boolean prepared;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Cleared once it has started a list, so one load triggers one start.
     */
    private boolean autoPlay;
    /**
     * Reported only while no list is set; setPlaylist does not copy it into a new list.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    @Override
    public void onCreate() {
        super.onCreate();
        // Read by the runnable onPlaylistLoaded posts, which runs on the main thread like this.
        runningService = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        // Cleared only if it still points here, so a newer instance stays reachable.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through to the return with no effect.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // The list switches only for a new id already loaded; an unknown id leaves the current
            // list, and the index is played on it.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                Playlist loaded;
                synchronized (loadedPlaylists) {
                    loaded = loadedPlaylists.get(playlistId);
                }
                if (loaded != null) {
                    setPlaylist(loaded);
                }
            }
            int index = playlist != null ? playlist.getCurrentIndex() : -1;
            // The index defaults to the list's current one, or -1 with no list; with no list play
            // finds no item and stops.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, index));
        }
        else if (ACTION_PAUSE.equals(action)) {
            // PAUSE toggles Playing and Paused; in Preparing or Stopped it does nothing.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
            else if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action)) {
            // Playlist decides the next index from the reason; if that index yields no item, play
            // stops.
            if (playlist != null && playlist.size() > 0) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        // Not restarted after the process is killed; playback then stays stopped.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        if (this.playlist != null && this.playlist != playlist) {
            // The list handed back is no longer played here: its rows must not show a marker.
            this.playlist.playerState = PlayerState.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            // The new list takes the current state so its rows show the right marker.
            playlist.playerState = state;
        }
    }

    /** The item being played, or null when stopped. */
    public AudioItem getCurrentItem() {
        return state != PlayerState.Stopped ? currentItem : null;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    /** True once the track is prepared, so its duration and position are known. */
    public boolean hasTrack() {
        return prepared && state != PlayerState.Stopped;
    }

    /** True when the current item is a remote stream rather than a bundled asset. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // False when stopped, since getCurrentItem then gives null.
        return item != null && !item.isAsset();
    }

    /** Milliseconds, -1 when unknown. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** Milliseconds, -1 when unknown. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // Before preparation the seek is dropped and no broadcast is sent.
        if (hasTrack()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** When set, the service starts its list's current track once the list is loaded again. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Called by the PlaylistManagers (on their worker threads) with every list they load, even
     * when no service runs.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        synchronized (loadedPlaylists) {
            // The latest load under an id replaces the earlier one.
            loadedPlaylists.put(loaded.id, loaded);
        }
        // Called from worker threads, while the service fields are used on the main thread only,
        // so the check runs in a post.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                // Only a stopped service with autoplay on, whose list matches the loaded one,
                // starts it, and it swaps in the newly loaded object first.
                if (service != null && service.autoPlay && service.state == PlayerState.Stopped
                        && service.playlist != null && service.playlist.isSamePlaylist(loaded)) {
                    service.autoPlay = false;
                    service.setPlaylist(loaded);
                    service.play(loaded.getCurrentIndex());
                }
            }
        });
    }

    /**
     * Called by the PlaylistManagers with the list as it was before expansion: the recorded copy
     * of it is stale now.
     */
    public static void onPlaylistExpanded(Playlist preExpansion) {
        if (preExpansion == null) {
            return;
        }
        synchronized (loadedPlaylists) {
            // Removed only when the recorded object is the very pre-expansion one; a newer load
            // under the same id stays.
            if (loadedPlaylists.get(preExpansion.id) == preExpansion) {
                loadedPlaylists.remove(preExpansion.id);
            }
        }
    }

    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        // The old player goes first; any late callback from it fails the mp != player checks.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // An empty or null title falls back to the url, so title "" and url "a.mp3" show "a.mp3".
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running while playing with the screen off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Folder "songs" and url "a.mp3" open "songs/a.mp3"; an empty or null folder opens
                // "a.mp3" itself.
                String path = folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                finally {
                    // setDataSource has already taken the descriptor, so it is closed here whether
                    // or not that call threw.
                    fd.close();
                }
            }
            else {
                player.setDataSource(item.url);
            }
            // State and TRACK_CHANGED go out before prepareAsync, so listeners learn of the new
            // track while it loads.
            setState(PlayerState.Preparing);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            // A missing asset, an unreadable URL or a player refusing the source all end in fail.
            fail(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks of an already released player are ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        player.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player || playlist == null) {
            return;
        }
        // Playlist picks the next index from the COMPLETED reason; no item there means play stops.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        play(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(currentItem);
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void fail(AudioItem item) {
        // Listeners see Stopped before the error; a null title puts the url into the message.
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.playback_error, item.title != null ? item.title : item.url));
        broadcast(intent);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        // Only a real change is broadcast; stopSelf runs each time, and the service ends once no
        // screen is bound.
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
        setNowPlayingText("");
        stopSelf();
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setNowPlayingText(String text) {
        // Repeated text is not broadcast again.
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
            broadcast(intent);
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        updateNotification();
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // The player type sent is STREAM for every track, assets included.
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void updateNotification() {
        // Stopped drops the notification and the foreground status instead of building one.
        if (state == PlayerState.Stopped) {
            stopForeground(true);
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        }
        else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(state == PlayerState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.id != null) {
            // The list id is used as an activity class name; tapping opens that screen with
            // fromNotification, and SINGLE_TOP reuses it when it is on top.
            Intent open = new Intent().setClassName(this, playlist.id);
            open.putExtra("fromNotification", true);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Each button has its own request code, 1 to 4, so their PendingIntents stay separate.
        addAction(builder, android.R.drawable.ic_media_previous, R.string.playback_previous, ACTION_PREVIOUS, 1);
        if (state == PlayerState.Playing) {
            addAction(builder, android.R.drawable.ic_media_pause, R.string.playback_pause, ACTION_PAUSE, 2);
        }
        else {
            // The play button sends PAUSE as well, which resumes from Paused.
            addAction(builder, android.R.drawable.ic_media_play, R.string.playback_play, ACTION_PAUSE, 2);
        }
        addAction(builder, android.R.drawable.ic_media_next, R.string.playback_next, ACTION_NEXT, 3);
        addAction(builder, android.R.drawable.ic_menu_close_clear_cancel, R.string.playback_stop, ACTION_STOP, 4);
        // Called on every update, this replaces notification 1 and keeps the service in the
        // foreground.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private void addAction(Notification.Builder builder, int icon, int label, String action, int requestCode) {
        // An explicit intent back to this service; it arrives in onStartCommand.
        Intent intent = new Intent(action, null, this, AudioService.class);
        builder.addAction(icon, getString(label), PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
