/*
 * Runs the app's track-info tasks against real sources and collects, in order, what they hand
 * back. AssetInfoTask reads a file built here, RemoteInfoTask reads a track from the media host,
 * and ShoutcastInfoTask is pointed at a closed port and at a plain web page. Both callbacks record
 * "none" in place of a null result, so the order of errors and empty results can be asserted from
 * the list alone. The await helper waits until the expected count is reached and then fails if
 * more results came. The media host is started once for the class and stopped after all tests.
 */
package com.mivorio.dev681525.app842056;

import static org.junit.Assert.assertEquals;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The track-info lookups as the screens start them: file tags and a live stream's status page. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Same property and default as MediaHost reads, so the URL follows whatever port the host
     * binds.
     */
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
        // Once the count is reached, the assertEquals below fails if extra results have already
        // arrived.
        new Host().await(() -> results.size() >= count);
        assertEquals(count, results.size());
    }

    /** A shipped asset, its ID3v2 tag cut off and a 128-byte ID3v1 block appended: the block gives the tags. */
    @Test
    public void readsAnId3v1BlockWhenThereIsNoId3v2Tag() throws Exception {
        byte[] shipped;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets()
                .open("Audio373725/playlist_2/asset1.mp3")) {
            shipped = in.readAllBytes();
        }
        // The ID3v2 tag: a 10-byte header, then as many bytes as its synchsafe size says.
        int v2 = 10 + ((shipped[6] & 0x7f) << 21 | (shipped[7] & 0x7f) << 14 | (shipped[8] & 0x7f) << 7
                | (shipped[9] & 0x7f));
        byte[] block = new byte[128];
        String[] fields = {"TAG", "Harbour Song", "Vera Lind", "Old Tapes", "1987", "comment"};
        // ID3v1 layout: "TAG" at 0, a 30-byte title at 3, artist at 33, album at 63, a 4-byte year
        // at 93 and the comment at 97. Bytes not written stay zero and pad each field.
        int[] offsets = {0, 3, 33, 63, 93, 97};
        for (int i = 0; i < fields.length; i++) {
            byte[] field = fields[i].getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(field, 0, block, offsets[i], field.length);
        }
        // The last byte is the genre number. The test expects the task to report genre 8 as "(8)",
        // not as a name.
        block[127] = 8;
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "v1.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes only what follows the ID3v2 tag, so the file has no leading tag, then the
            // block, which ends up as the last 128 bytes where an ID3v1 tag sits.
            out.write(shipped, v2, shipped.length - v2);
            out.write(block);
        }
        new AssetInfoTask(tags).execute(new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length()));
        await(1);
        TrackMetadata metadata = (TrackMetadata) results.get(0);
        assertEquals("Vera Lind", metadata.artist);
        assertEquals("Old Tapes", metadata.album);
        assertEquals("1987", metadata.year);
        assertEquals("(8)", metadata.genre);
    }

    @Test
    public void aFileWithoutTagsGivesNone() throws Exception {
        new RemoteInfoTask(tags).execute(HOST + "/tracks/plain.mp3");
        await(1);
        assertEquals("none", results.get(0));
    }

    @Test
    public void aHostThatDoesNotAnswerGivesMinusOne() throws Exception {
        // Port 0 takes a free port, and closing the socket at once leaves a port that refuses
        // connections. The task is expected to report -1 through onError and then a null track
        // info.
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
        // Answers every path with a 200 page that holds no comma-separated status line. The test
        // expects ShoutcastInfoTask to report that as -3, followed by a null track info.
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
