/*
 * Unit tests for Playlist's index rules that need no Android runtime. Each test builds playlists
 * of plain asset tracks through one helper, then moves the current index with setCurrentIndex,
 * next, previous and shuffle, switching repeatMode and shuffleMode between steps as public fields.
 * The tests check the index each call leaves behind and whether the call reports a move.
 */
package com.normerio.camilacabellobestsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The playlist rules that Next, Prev, repeat and shuffle rest on.
 */
public class PlaylistTest
{
    /**
     * Builds size identical asset tracks named by their position, so two playlists with the same
     * id and size hold equal tracks.
     */
    private static Playlist playlist(String id, int size)
    {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for(int i = 0; i < size; i++) {
            items.add(new AudioItem("track" + i + ".ogg", "Track " + i, "", PlayerType.ASSET));
        }
        return new Playlist(id, items);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode()
    {
        // With repeat off, the last index 2 blocks both kinds of next and leaves the index
        // unchanged.
        Playlist p = playlist("p", 3);
        p.setCurrentIndex(2);
        assertFalse(p.next(Playlist.Trigger.MANUAL));
        assertFalse(p.next(Playlist.Trigger.COMPLETION));
        assertEquals(2, p.currentIndex());
        assertTrue(p.previous());
        assertEquals(1, p.currentIndex());

        // ONE_TRACK replays index 1 when a track completes, but a manual next still moves on to 2.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.Trigger.COMPLETION));
        assertEquals(1, p.currentIndex());
        assertTrue(p.next(Playlist.Trigger.MANUAL));
        assertEquals(2, p.currentIndex());

        // ALL_TRACKS wraps both ways: completion at 2 goes to 0, and previous at 0 goes back to 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.Trigger.COMPLETION));
        assertEquals(0, p.currentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.currentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        assertFalse(p.previous());
        assertEquals(0, p.currentIndex());
    }

    @Test
    public void shuffleStartsAtTheCurrentTrackAndVisitsEachOnce()
    {
        Playlist p = playlist("p", 8);
        p.setCurrentIndex(5);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling puts the current track first, so previous fails and each next reaches a new
        // index until all 8 are seen.
        p.shuffle();
        assertEquals(5, p.currentIndex());
        assertFalse(p.previous());
        Set<Integer> visited = new HashSet<Integer>();
        visited.add(p.currentIndex());
        while(p.next(Playlist.Trigger.MANUAL)) {
            assertTrue(visited.add(p.currentIndex()));
        }
        assertEquals(8, visited.size());

        // SEQUENTIAL brings back index order, so next from 3 gives 4.
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.shuffle();
        p.setCurrentIndex(3);
        assertTrue(p.next(Playlist.Trigger.MANUAL));
        assertEquals(4, p.currentIndex());
    }

    @Test
    public void matchesComparesIdsAndIsEqualToAlsoTheTracks()
    {
        Playlist p = playlist("p", 3);
        // matches looks at the id alone, so 3 and 2 tracks still match, while isEqualTo also
        // compares the tracks.
        assertTrue(p.matches(playlist("p", 2)));
        assertFalse(p.isEqualTo(playlist("p", 2)));
        assertTrue(p.isEqualTo(playlist("p", 3)));
        Playlist other = playlist("p", 3);
        // Changing only one track's player type is enough to make isEqualTo fail.
        other.getItem(1).playerType = PlayerType.STREAM;
        assertFalse(p.isEqualTo(other));
        assertFalse(p.matches(playlist("q", 3)));
        assertFalse(p.isEqualTo(playlist("q", 3)));
        // A null id matches nothing, not even another null id.
        assertFalse(playlist(null, 3).matches(playlist(null, 3)));
    }
}
