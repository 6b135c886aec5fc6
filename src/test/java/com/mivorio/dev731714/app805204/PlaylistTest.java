/*
 * Exercises Playlist built from the Audio621866 resource arrays. It covers the item fields read
 * from those arrays and the parceling of an item. It also checks how advance and previous move the
 * current index under each repeat mode, and how shuffle reorders playback while still starting at
 * the current track. Every list comes from the private helper, which differs between calls only in
 * shuffle and repeat mode, so comparisons between lists isolate those two settings.
 */
package com.mivorio.dev731714.app805204;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist staticList(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        // The expander's public fields are set before build(). The tests show name becomes the
        // list's folder and playlistId becomes its id.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.name = "Audio621866/playlist_5";
        builder.fromResources(context, R.array.Audio621866_track_files, R.array.Audio621866_track_titles,
                R.array.Audio621866_track_descriptions, R.array.Audio621866_track_types);
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        builder.playlistId = Audio621866.class.getName();
        return builder.build();
    }

    @Test
    public void staticPlaylistFromScreenArrays() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio621866_track_types, R.array.Audio621866_track_files));
        Playlist list = staticList(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(4, list.size());
        assertEquals(Audio621866.class.getName(), list.id);
        assertEquals("Audio621866/playlist_5", list.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
        // A fresh list has no current track, shown as -1.
        assertEquals(-1, list.getCurrentIndex());
        AudioItem first = list.getItem(0);
        assertEquals("track_1.wav", first.url);
        assertEquals("Track 1", first.title);
        assertTrue(first.isAsset());
        // Item 2 is the arrays' live stream, which must not be downloadable. Item 3 is the feed,
        // whose url is the local test server address.
        assertTrue(list.getItem(2).type.isLiveStream());
        assertFalse(list.getItem(2).isDownloadable());
        assertEquals(TrackType.FEED, list.getItem(3).type);
        assertEquals(3, list.indexOfUrl("http://localhost:8765/feed.xml"));

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(list.getItem(2), 0);
        // The parcel is rewound to position 0 so the read starts where the write began.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(AudioItem.areSame(copy, list.getItem(2)));
        assertEquals("A live stream", copy.description);
        // Two empty items must not match each other, even though they are built the same way.
        assertFalse(AudioItem.empty().matches(AudioItem.empty()));
    }

    @Test
    public void advanceAndPreviousFollowRepeatMode() {
        // With OFF, a manual advance at the last track (3) stays at 3, while a completed one ends
        // playback at -1.
        Playlist list = staticList(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        list.setCurrentIndex(3);
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(3, list.getCurrentIndex());
        list.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, list.getCurrentIndex());

        // ONE_TRACK repeats only on completion: completing index 1 stays at 1, but a manual
        // advance still moves on to 2.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(1);
        list.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(1, list.getCurrentIndex());
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, list.getCurrentIndex());

        // ALL_TRACKS wraps both ways: completing 3 goes to 0, and previous from 0 goes back to 3.
        // Under OFF, previous at 0 stays at 0.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(3);
        list.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(3, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(0);
        list.previous();
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceFromTheCurrentOne() {
        Playlist sequential = staticList(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        Playlist list = staticList(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        // The shuffle-mode list and the sequential one, built from the same arrays, must count as
        // the same playlist.
        assertTrue(list.isSamePlaylist(sequential));
        assertTrue(list.isEqualTo(list));
        boolean reordered = false;
        // Twenty rounds are run, so a single shuffle that happens to keep the sequential order
        // does not fail the final reordered check.
        for (int round = 0; round < 20; round++) {
            list.setCurrentIndex(2);
            list.shuffle();
            List<Integer> visited = new ArrayList<>();
            // Walks by completed advances from the current index until repeat OFF ends the list at
            // -1. Each of the four tracks must appear exactly once, starting with track 2.
            for (int i = list.getCurrentIndex(); i != -1; list.advance(Playlist.AdvanceReason.COMPLETED), i = list.getCurrentIndex()) {
                visited.add(i);
            }
            assertEquals(2, (int) visited.get(0));
            assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(visited));
            assertEquals(4, visited.size());
            reordered |= !list.hasSameOrder(sequential);
        }
        assertTrue(reordered);
        // isEqualTo must agree with hasSameOrder for lists holding the same tracks.
        assertEquals(list.hasSameOrder(sequential), list.isEqualTo(sequential));
    }
}
