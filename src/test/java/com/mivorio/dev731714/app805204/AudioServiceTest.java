/*
 * Tests the playback service with Robolectric's ShadowMediaPlayer, whose provider here reports
 * every source as 3000 ms long except the missing URL. Commands reach the service through
 * onStartCommand with an optional TRACK_INDEX extra. The main looper is then idled for a chosen
 * number of milliseconds, which lets playback time pass. The receiver turns each STATE_CHANGED,
 * POSITION_CHANGED or ERROR broadcast into one string, so a test can compare the whole event
 * sequence at once.
 */
package com.mivorio.dev731714.app805204;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by the service's action, broadcast and extra names.
     */
    private static final String P = "com.mivorio.dev731714.app805204.";
    private static final String OWNER = P + "Audio621682";
    /**
     * No server runs in these tests: the media info provider alone decides which URLs can be
     * played.
     */
    private static final String REMOTE = "http://127.0.0.1:8765/track.wav";
    private static final String LIVE = "http://127.0.0.1:8765/live";
    private static final String MISSING = "http://127.0.0.1:8765/missing.wav";

    private ServiceController<AudioService> controller;
    private AudioService service;
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The prefix and "broadcast." are cut off. A STATE extra replaces the action with the
            // state alone, such as "Playing". A seek yields a string like "POSITION_CHANGED=2000",
            // and an error appends its message after "=".
            String action = intent.getAction().substring((P + "broadcast.").length());
            if (intent.hasExtra(P + "extra.STATE")) {
                action = intent.getStringExtra(P + "extra.STATE");
            }
            else if (intent.hasExtra(P + "extra.SEEK_POSITION")) {
                action += "=" + intent.getIntExtra(P + "extra.SEEK_POSITION", -1);
            }
            else if (intent.hasExtra(P + "extra.ERROR_MESSAGE")) {
                action += "=" + intent.getStringExtra(P + "extra.ERROR_MESSAGE");
            }
            events.add(action);
        }
    };

    @Before
    public void setUp() {
        // Asset tracks and the two known URLs last 3 s; anything else cannot be played.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Only MISSING gets null, which the shadow treats as unplayable; MediaInfo(3000,
                // 0) means 3000 ms long with no preparation delay.
                return source.equals(DataSource.toDataSource(MISSING)) ? null : new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(service).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(service).unregisterReceiver(receiver);
        controller.destroy();
    }

    /**
     * Titles are numbered from 1, and the third array is all nulls; the list is built with OWNER,
     * which the notification test expects its intent to open.
     */
    private Playlist playlist(String[] files, String[] types) {
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + (i + 1);
        }
        return new Playlist.PlaylistExpander(OWNER, "Audio621682/playlist_4")
                .expand(files, titles, new String[files.length], types).build();
    }

    private Playlist assets() {
        // Three asset tracks where the first and last are the same file, so the checks tell them
        // apart only by index.
        return playlist(new String[] {"track_1.wav", "track_2.wav", "track_1.wav"}, new String[] {"asset", "asset", "asset"});
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        // A negative index leaves TRACK_INDEX out, as PAUSE, NEXT, PREVIOUS and STOP do.
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling for zero runs the tasks already due, so the command's effects are visible as soon
        // as send returns.
        idle(0);
    }

    private void idle(long millis) {
        // idleFor advances the clock, so the shadow player's position moves by the same amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> takeEvents() {
        // The events are copied before clearing, so each check sees only what happened since the
        // last take.
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    @Test
    public void playsPausesSeeksAndStopsWithNotification() {
        Playlist list = assets();
        service.setPlaylist(list);
        send(service.getPlayAction(), 1);
        assertEquals("Track 2", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        assertEquals(1, list.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, list.playerState);
        assertEquals(3000, service.getDuration());
        // One second of looper time moves playback 1000 ms into the 3000 ms track.
        idle(1000);
        assertEquals(1000, service.getPosition());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's content intent must open OWNER with fromNotification set to true.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OWNER, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // While paused, the position stays at 1000 even as time passes.
        idle(1000);
        assertEquals(1000, service.getPosition());
        // The second PAUSE resumes playback, as the event list later shows with Playing after
        // Paused.
        send(service.getPauseAction(), -1);
        service.seekTo(2000);
        idle(0);
        assertEquals(2000, service.getPosition());

        // STOP clears the track, so the position reads -1, the current item is null and every
        // notification is removed.
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertNull(service.getCurrentItem());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
        // The sequence is Preparing and Playing for the start, Paused and Playing for the two
        // pauses, the seek to 2000, then Stopped.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "POSITION_CHANGED=2000", "Stopped"), takeEvents());
    }

    @Test
    public void nextPreviousAndEndOfTrackFollowTheModes() {
        Playlist list = assets();
        service.setPlaylist(list);
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals(1, list.getCurrentIndex());
        assertEquals("Track 2", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        assertEquals(0, list.getCurrentIndex());

        // With ONE_TRACK, 3500 ms runs past the 3000 ms end and index 0 plays again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(3500);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of the last track, index 2, wraps around to index 0.
        send(service.getPlayAction(), 2);
        idle(3500);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, the end of the last track stops playback; the start's events are dropped
        // first, so Stopped is the only event left.
        send(service.getPlayAction(), 2);
        takeEvents();
        idle(3500);
        assertTrue(service.isStopped());
        assertEquals(List.of("Stopped"), takeEvents());
    }

    @Test
    public void streamsRemoteFilesAndLiveStreamsAndReportsFailures() {
        Playlist list = playlist(new String[] {REMOTE, LIVE, MISSING}, new String[] {"remote", "live", "remote"});
        service.setPlaylist(list);
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        // A remote file counts as streaming.
        assertTrue(service.isStreaming());
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("Track 2", service.getNowPlayingText());
        takeEvents();

        // MISSING cannot be played, so the service stops and then broadcasts ERROR with
        // playback_error formatted with the track's title.
        send(service.getPlayAction(), 2);
        assertTrue(service.isStopped());
        assertEquals(List.of("Stopped", "ERROR=" + service.getString(R.string.playback_error, "Track 3")), takeEvents());
    }

    @Test
    public void playlistManagerHooksStartAnAwaitedListAndKeepLoadedOnes() {
        Playlist list = assets();
        service.setPlaylist(list);
        // With auto-play on, a newly built copy of the list that arrives through onPlaylistLoaded
        // replaces the current one by identity. Playback then starts at the copy's current index,
        // 1.
        service.setAutoPlay(true);
        Playlist reloaded = assets();
        reloaded.setCurrentIndex(1);
        AudioService.onPlaylistLoaded(reloaded);
        idle(0);
        assertTrue(service.isPlaying());
        assertTrue(service.getPlaylist() == reloaded);
        assertEquals("Track 2", service.getNowPlayingText());

        // A PLAY naming a loaded list's id plays that list; an expanded list drops the old copy.
        Playlist other = new Playlist.PlaylistExpander(P + "Audio621866", "Audio621682/playlist_4")
                .expand(new String[] {"track_2.wav"}, new String[] {"Other"}, new String[1], new String[] {"asset"}).build();
        AudioService.onPlaylistLoaded(other);
        Intent play = new Intent(service.getPlayAction(), null, service, AudioService.class);
        play.putExtra(P + "extra.PLAYLIST_ID", other.id).putExtra(P + "extra.TRACK_INDEX", 0);
        service.onStartCommand(play, 0, 2);
        idle(0);
        assertTrue(service.getPlaylist() == other);
        assertEquals("Other", service.getNowPlayingText());

        // The same PLAY intent is sent again after setPlaylist, and the service keeps the list it
        // was just given.
        AudioService.onPlaylistExpanded(other);
        service.setPlaylist(list);
        service.onStartCommand(play, 0, 3);
        assertTrue(service.getPlaylist() == list);
    }
}
