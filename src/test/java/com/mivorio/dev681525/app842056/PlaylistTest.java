/*
 * Exercises Playlist directly: how next and previous move through the tracks under each shuffle
 * and repeat mode, and how PlaylistLoader reports a missing or malformed file and a failed save.
 * build() makes a three-track list of one asset, one remote and one live item.
 */
package com.mivorio.dev681525.app842056;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static Playlist build(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio373725/playlist_2", "T");
		expander.shuffleMode = shuffle;
		expander.repeatMode = repeat;
		// Four parallel arrays of uris, titles, descriptions and types: index i of each describes
		// track i, so the list has three tracks.
		return expander.expand(
			new String[] {"a.mp3", "http://127.0.0.1:1/b.mp3", "http://127.0.0.1:1/live"},
			new String[] {"A", "B", "L"},
			new String[] {"da", "db", "dl"},
			new String[] {"asset", "remote", "live"}).build();
	}

	@Test
	public void sequentialNextAndPreviousFollowTheRepeatMode() {
		Playlist off = build(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		// A new list has no current item; the first next moves it to index 0.
		assertNull(off.getCurrentItem());
		off.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, off.getCurrentIndex());
		off.next(Playlist.AdvanceReason.MANUAL);
		// Both reasons step forward alike with repeat off: 0 to 1, then 1 to 2.
		off.next(Playlist.AdvanceReason.END_OF_TRACK);
		assertEquals(2, off.getCurrentIndex());
		// At the last index with repeat off, next returns false and leaves the index at 2.
		assertFalse(off.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, off.getCurrentIndex());
		off.previous();
		assertEquals(1, off.getCurrentIndex());
		off.setCurrentIndex(0);
		// Likewise previous at index 0 returns false and stays put.
		assertFalse(off.previous());
		assertEquals(0, off.getCurrentIndex());

		Playlist one = build(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
		one.setCurrentIndex(1);
		// ONE_TRACK repeats only at END_OF_TRACK; a MANUAL next still moves on, 1 to 2, and stops
		// at the end.
		assertTrue(one.next(Playlist.AdvanceReason.END_OF_TRACK));
		assertEquals(1, one.getCurrentIndex());
		one.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, one.getCurrentIndex());
		assertFalse(one.next(Playlist.AdvanceReason.MANUAL));

		Playlist all = build(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(2);
		// ALL_TRACKS wraps both ways: next from 2 goes to 0, previous from 0 back to 2.
		assertTrue(all.next(Playlist.AdvanceReason.END_OF_TRACK));
		assertEquals(0, all.getCurrentIndex());
		all.previous();
		assertEquals(2, all.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceAndKeepsTheListOrder() {
		Playlist off = build(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
		Set<Integer> played = new HashSet<Integer>();
		int[] order = new int[3];
		for (int i = 0; i < 3; i++) {
			// With shuffle, three END_OF_TRACK advances visit three distinct indices, and with
			// repeat off the fourth fails.
			assertTrue(off.next(Playlist.AdvanceReason.END_OF_TRACK));
			order[i] = off.getCurrentIndex();
			played.add(order[i]);
		}
		assertEquals(3, played.size());
		assertFalse(off.next(Playlist.AdvanceReason.END_OF_TRACK));
		// previous steps back through the shuffled order, to order[1], not to list index 1.
		off.previous();
		assertEquals(order[1], off.getCurrentIndex());
		// Shuffling leaves the list itself in place: index 0 still holds the first uri given.
		assertEquals("a.mp3", off.getItemUri(0));

		Playlist all = build(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
		all.shuffle();
		all.next(Playlist.AdvanceReason.MANUAL);
		int first = all.getCurrentIndex();
		all.next(Playlist.AdvanceReason.MANUAL);
		all.next(Playlist.AdvanceReason.MANUAL);
		all.next(Playlist.AdvanceReason.MANUAL);
		// With three tracks and repeat all, three more manual nexts run through the rest of the
		// order and wrap back to the first one played.
		assertEquals(first, all.getCurrentIndex());
	}

	@Test
	public void loadReportsMissingAndBadFiles() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		try {
			// A file that does not exist must raise FileNotFoundException.
			new Playlist.PlaylistLoader().load(context, "none.json");
			fail();
		} catch (FileNotFoundException expected) {
		}

		FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
		out.write("{\"tracks\": [".getBytes());
		out.close();
		try {
			// Truncated JSON must raise an IOException other than FileNotFoundException; as that
			// is a subclass, it is caught first so it can fail the test.
			new Playlist.PlaylistLoader().load(context, "bad.json");
			fail();
		} catch (FileNotFoundException unexpected) {
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void failedSaveEndsInTheFailedState() {
		Context context = RuntimeEnvironment.getApplication();
		// A directory in the file's place makes opening it for writing fail.
		assertTrue(context.getFileStreamPath("dir.json").mkdirs());
		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(build(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF));
		try {
			saver.save(context, "dir.json");
			fail();
		} catch (IOException expected) {
		}
		// The failed save leaves the loader marked failed and no longer running.
		assertTrue(saver.isFailed());
		assertFalse(saver.isRunning());
	}
}
