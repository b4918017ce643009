package com.mivorio.dev681525.app842056;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** Needs the stand-in media host: run under flock /tmp/mediahost.lock. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistExpanderTest {
	private static final String HOST = "http://127.0.0.1:" + Integer.getInteger("media.host.port", 8642);

	@BeforeClass
	public static void startHost() throws Exception {
		MediaHost.start();
	}

	@AfterClass
	public static void stopHost() {
		MediaHost.stop();
	}

	private static Playlist expand(String listUri) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio373725/playlist_2", "T");
		return expander.expand(
			new String[] {"a.mp3", listUri, HOST + "/live"},
			new String[] {"A", "P", "L"},
			new String[] {"da", "dp", "dl"},
			new String[] {"asset", "playlist", "live"}).build();
	}

	@Test
	public void expandsPlaylistEntriesIntoTheTracksOfTheirM3u() throws Exception {
		String m3u;
		try (InputStream in = new URL(HOST + "/lists/list1.m3u").openStream()) {
			m3u = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
		}
		Playlist playlist = expand(HOST + "/lists/list1.m3u");
		assertEquals("Audio373725/playlist_2", playlist.id);
		assertEquals("Audio373725/playlist_2", playlist.folder);
		assertEquals(4, playlist.size());
		assertTrue(playlist.getItem(0).isAsset());
		for (int i = 1; i <= 2; i++) {
			AudioItem track = playlist.getItem(i);
			assertEquals(HOST + "/tracks/track" + (i + 1) + ".mp3", track.uri);
			assertTrue(track.isDownloadable());
			assertFalse(track.title.isEmpty());
			assertTrue(m3u.contains("," + track.title + "\n"));
		}
		assertTrue(playlist.getItem(3).type.isLiveStream());
	}

	@Test
	public void missingListOrCancelGivesNoPlaylist() {
		assertNull(expand(HOST + "/lists/none.m3u"));

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "T");
		expander.expand(new String[] {HOST + "/lists/list2.m3u"}, new String[] {"P"},
			new String[] {"d"}, new String[] {"playlist"});
		expander.cancel();
		assertNull(expander.build());
	}
}
