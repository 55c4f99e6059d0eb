/*
 * Exercises Playlist navigation and identity on playlists built fresh by the playlist helper, so
 * the tests share no state. They move the current index with setCurrentIndex, next and previous
 * under each repeat mode and under shuffle, and read it back with getCurrentIndex. They also pin
 * which differences make matches and isCopyOf fail.
 */
package com.melsano.blackpink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The playlist rules the playback service and the screens rest on: next and previous under each
 * repeat mode, shuffle, and the identity tests.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a playlist of count file tracks titled "Track i", whose locations end in "i.mp3", so
     * a track key shows which original position it came from.
     */
    private static Playlist playlist(String id, int count) {
        Playlist playlist = new Playlist(id, "Audio373069");
        for (int i = 0; i < count; i++) {
            playlist.add(new AudioItem("Track " + i, "", "http://localhost:8089/" + i + ".mp3", AudioItem.Type.FILE));
        }
        return playlist;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist("p", 3);
        // A manual next on a freshly built playlist must land on index 0.
        playlist.next(Playlist.AdvanceType.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());

        // OFF: the end of the list ends the playlist, previous stops at the first track
        playlist.setCurrentIndex(2);
        // repeatMode is not set yet, so this runs under OFF: an automatic next past the last of
        // three tracks gives -1, meaning nothing is playing.
        playlist.next(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());
        // From -1 a previous goes back to the last track, index 2.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS a previous from index 0 wraps to 2, and the next automatic advance from
        // 2 wraps back to 0.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK: a track that ends plays again, the next button moves on and wraps
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(2);
        // Under ONE_TRACK only an automatic advance repeats the track; a manual next from 2 wraps
        // to 0, and a previous from 0 wraps to 2.
        playlist.next(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceType.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndPlaysEachTrackOnce() {
        // Starts from index 5 of 8, so the checks below can tell whether shuffling moved the
        // current track.
        Playlist playlist = playlist("p", 8);
        playlist.setCurrentIndex(5);
        playlist.playMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertEquals(5, playlist.getCurrentIndex());
        // The key at index 5 is still track 5, so shuffling changes the play order but not the
        // positions the indices refer to.
        assertEquals("http://localhost:8089/5.mp3", playlist.getTrackKey(5));

        // Set.add returns false on a repeat, so the seven automatic advances must visit seven
        // different indices, and none of them may be 5.
        Set<Integer> played = new HashSet<>();
        int[] order = new int[8];
        order[0] = 5;
        for (int i = 1; i < 8; i++) {
            playlist.next(Playlist.AdvanceType.AUTOMATIC);
            order[i] = playlist.getCurrentIndex();
            assertTrue(played.add(order[i]));
        }
        assertFalse(played.contains(5));
        // The eighth advance has passed every track, and with repeat off the playlist ends at -1.
        playlist.next(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());

        // previous walks the same order back
        playlist.setCurrentIndex(order[7]);
        for (int i = 6; i >= 0; i--) {
            playlist.previous();
            assertEquals(order[i], playlist.getCurrentIndex());
        }
    }

    @Test
    public void matchesAndIsCopyOf() {
        Playlist playlist = playlist("p", 3);
        // matches compares only the id: the same id with a different length matches, and a
        // different id or null does not.
        assertTrue(playlist.matches(playlist("p", 1)));
        assertFalse(playlist.matches(playlist("q", 3)));
        assertFalse(playlist.matches(null));

        // isCopyOf fails on a different id, a different length, the same tracks in another order,
        // or a different shuffle mode.
        assertTrue(playlist.isCopyOf(playlist("p", 3)));
        assertFalse(playlist.isCopyOf(playlist("q", 3)));
        assertFalse(playlist.isCopyOf(playlist("p", 2)));
        Playlist reordered = new Playlist("p", "Audio373069");
        for (int i : new int[] {0, 2, 1}) {
            reordered.add(playlist.getItem(i));
        }
        assertFalse(playlist.isCopyOf(reordered));
        Playlist shuffled = playlist("p", 3);
        shuffled.playMode = Playlist.ShuffleMode.SHUFFLE;
        assertFalse(playlist.isCopyOf(shuffled));

        // the service's own playlist is a copy of itself once shuffled, so the screens keep its order
        shuffled.setCurrentIndex(1);
        shuffled.shuffle();
        assertTrue(shuffled.isCopyOf(shuffled));
        assertEquals(1, shuffled.getCurrentIndex());
    }
}
