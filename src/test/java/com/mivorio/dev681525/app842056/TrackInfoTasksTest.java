package com.mivorio.dev681525.app842056;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The track-info lookups as the screens start them: file tags and a live stream's status page. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private static final String HOST = "http://127.0.0.1:" + Integer.getInteger("media.host.port", 8642);

    /** What a task handed back on the main thread, in order. */
    private final List<Object> results = new ArrayList<>();

    private final TrackInfoCallback tags = metadata -> results.add(metadata != null ? metadata : "none");
    private final ShoutcastInfoTask.DownloadListener status = new ShoutcastInfoTask.DownloadListener() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            results.add(trackInfo != null ? trackInfo : "none");
        }

        @Override
        public void onError(String uri, int code) {
            results.add(uri + " " + code);
        }
    };

    @BeforeClass
    public static void startHost() throws Exception {
        MediaHost.start();
    }

    @AfterClass
    public static void stopHost() {
        MediaHost.stop();
    }

    private void await(int count) throws InterruptedException {
        new Host().await(() -> results.size() >= count);
        assertEquals(count, results.size());
    }

    private static void assertTags(Object result, String artist, String album, String year, String genre) {
        TrackMetadata metadata = (TrackMetadata) result;
        assertEquals(artist, metadata.artist);
        assertEquals(album, metadata.album);
        assertEquals(year, metadata.year);
        assertEquals(genre, metadata.genre);
    }

    @Test
    public void readsTheTagsOfAnAssetAndOfARemoteFile() throws Exception {
        new AssetInfoTask(tags).execute(
                RuntimeEnvironment.getApplication().getAssets().openFd("Audio373725/playlist_2/asset1.mp3"));
        await(1);
        assertTags(results.get(0), "Ana Adler", "Tides I", "1990", "Blues");

        new RemoteInfoTask(tags).execute(new String[] {HOST + "/tracks/track1.mp3"});
        await(2);
        assertTags(results.get(1), "Ada Finch", "Quiet Hours", "2001", "Ambient");
    }

    @Test
    public void aFileWithoutTagsGivesNone() throws Exception {
        new RemoteInfoTask(tags).execute(HOST + "/tracks/plain.mp3");
        await(1);
        assertEquals("none", results.get(0));
    }

    @Test
    public void parsesTheStatusPageOfALiveStream() throws Exception {
        new ShoutcastInfoTask(status).execute(HOST + "/live");
        await(1);
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals(1, info.online);
        assertEquals(MediaHost.MAX_LISTENERS, info.maxListeners);
        assertEquals(24, info.bitrate);
        assertEquals("Night Radio", info.getSongTitle());
        assertTrue(info.peakListeners >= info.currentListeners);
    }

    @Test
    public void aHostThatDoesNotAnswerGivesMinusOne() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        String uri = "http://127.0.0.1:" + socket.getLocalPort() + "/live";
        socket.close();
        new ShoutcastInfoTask(status).execute(uri);
        await(2);
        assertEquals(uri + " -1", results.get(0));
        assertEquals("none", results.get(1));
    }

    @Test
    public void aPageThatIsNotAStatusPageGivesMinusThree() throws Exception {
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            byte[] page = "<html><body>Welcome</body></html>".getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        web.start();
        try {
            String uri = "http://127.0.0.1:" + web.getAddress().getPort() + "/stream";
            new ShoutcastInfoTask(status).execute(uri);
            await(2);
            assertEquals(uri + " -3", results.get(0));
            assertEquals("none", results.get(1));
        } finally {
            web.stop(0);
        }
    }
}
