package com.mivorio.dev681525.app842056;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * Stand-in media host (not part of the app): replaces the remote web host and Shoutcast v1 stream
 * server the app talks to, which can't be had here. Serves on 127.0.0.1, port from system property
 * media.host.port (default 8642), the files of stubs/host/media (property media.host.dir):
 * /tracks/track1.mp3..track4.mp3, /tracks/plain.mp3, /lists/list1.m3u, /lists/list2.m3u, the live
 * stream /live (live.mp3 looped at its bitrate while the client stays) and its status page /7.html.
 * Anything else is 404. Start: java stubs/host/com/mivorio/dev681525/app842056/MediaHost.java
 */
public class MediaHost {
    static final int MAX_LISTENERS = 32;
    private static final String OWNER = "media.host.owner";
    private static ServerSocket server;
    private static Thread acceptor;
    private static final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());
    private static final Set<String> unique = new HashSet<String>();
    private static int current, peak;

    public static synchronized void start() throws IOException {
        if (server != null) return;
        int port = Integer.getInteger("media.host.port", 8642);
        ServerSocket s = new ServerSocket();
        try {
            s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        } catch (BindException e) {
            s.close();
            // Bound by the instance of another classloader in this JVM: that one serves.
            if (System.getProperties().get(OWNER) != null) return;
            throw e;
        }
        server = s;
        System.getProperties().put(OWNER, (Runnable) MediaHost::stop); // JDK type: callable from any classloader
        acceptor = new Thread(() -> accept(s), "MediaHost");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static synchronized void stop() {
        if (server == null) {
            // Served by the instance of another classloader in this JVM: stop that one.
            Object owner = System.getProperties().get(OWNER);
            if (owner != null) ((Runnable) owner).run();
            return;
        }
        try {
            server.close();
            acceptor.join(2000); // the port is free once accept() has returned
        } catch (IOException | InterruptedException ignored) { }
        server = null;
        System.getProperties().remove(OWNER);
        synchronized (open) {
            for (Socket c : open) try { c.close(); } catch (IOException ignored) { }
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Media host on http://127.0.0.1:" + server.getLocalPort() + "/");
        Thread.currentThread().join();
    }

    private static void accept(ServerSocket s) {
        while (!s.isClosed()) {
            try {
                Socket c = s.accept();
                Thread t = new Thread(() -> serve(c, s.getLocalPort()), "MediaHost client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void serve(Socket c, int port) {
        open.add(c);
        try (Socket sock = c) {
            sock.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(in.readLine()).split(" ");
            for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) { }
            String path = request.length > 1 ? request[1].replaceFirst("\\?.*", "") : "";
            OutputStream out = sock.getOutputStream();
            if (path.matches("/tracks/(track[1-4]|plain)\\.mp3")) {
                send(out, 200, "audio/mpeg", read(path.substring(8)));
            } else if (path.equals("/lists/list1.m3u")) {
                send(out, 200, "audio/x-mpegurl", m3u(port, 2, 3));
            } else if (path.equals("/lists/list2.m3u")) {
                send(out, 200, "audio/x-mpegurl", m3u(port, 3, 4));
            } else if (path.equals("/7.html")) {
                byte[] live = read("live.mp3");
                String line;
                synchronized (unique) {
                    // Shoutcast v1's 7.html lists current listeners, stream status, peak, maximum,
                    // unique listeners, bitrate and song title. This stub always reports status 1
                    // and takes the title from live.mp3's TIT2 tag. A Shoutcast server instead
                    // reports whether a source is connected and the title now playing.
                    line = current + ",1," + peak + "," + MAX_LISTENERS + "," + unique.size() + "," + kbps(live) + "," + title(live);
                }
                send(out, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.ISO_8859_1));
            } else if (path.equals("/live")) {
                live(sock, out);
            } else {
                send(out, 404, "text/plain", "Not found".getBytes(StandardCharsets.ISO_8859_1));
            }
        } catch (IOException ignored) {
            // client went away
        } finally {
            open.remove(c);
        }
    }

    private static void live(Socket sock, OutputStream out) throws IOException {
        byte[] file = read("live.mp3");
        synchronized (unique) {
            current++;
            peak = Math.max(peak, current);
            unique.add(sock.getInetAddress().getHostAddress());
        }
        try {
            // Request headers are read and discarded, so an Icy-MetaData: 1 request gets no
            // icy-metaint header and no metadata blocks within the audio. A Shoutcast v1 server
            // sends both on request, and it opens its reply with ICY 200 OK rather than an
            // HTTP/1.0 status line.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-br: " + kbps(file) + "\r\nicy-name: "
                + title(file) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            // Audio frames only (no tag), a quarter second at a time, paced to the bitrate.
            byte[] audio = Arrays.copyOfRange(file, tagSize(file), file.length);
            byte[] chunk = new byte[kbps(file) * 1000 / 8 / 4];
            for (int pos = 0; ; pos = (pos + chunk.length) % audio.length) {
                for (int i = 0; i < chunk.length; i++) chunk[i] = audio[(pos + i) % audio.length];
                out.write(chunk);
                out.flush();
                Thread.sleep(250);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (unique) { current--; }
        }
    }

    private static byte[] m3u(int port, int... tracks) throws IOException {
        StringBuilder b = new StringBuilder("#EXTM3U\n");
        for (int n : tracks) {
            byte[] f = read("track" + n + ".mp3");
            long secs = Math.round((f.length - tagSize(f)) * 8.0 / (kbps(f) * 1000));
            b.append("#EXTINF:").append(secs).append(',').append(title(f)).append('\n')
                .append("http://127.0.0.1:").append(port).append("/tracks/track").append(n).append(".mp3\n");
        }
        return b.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void send(OutputStream out, int code, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + code + (code == 200 ? " OK" : " Not Found")
            + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
            .getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static byte[] read(String name) throws IOException {
        return Files.readAllBytes(Paths.get(System.getProperty("media.host.dir", "stubs/host/media"), name));
    }

    /** Size of the ID3v2 tag at the start of the file, 0 if none. */
    private static int tagSize(byte[] f) {
        if (f.length < 10 || f[0] != 'I' || f[1] != 'D' || f[2] != '3') return 0;
        return 10 + ((f[6] & 0x7f) << 21 | (f[7] & 0x7f) << 14 | (f[8] & 0x7f) << 7 | (f[9] & 0x7f));
    }

    /** Bitrate in kbps from the first MPEG layer III frame header. */
    private static int kbps(byte[] f) {
        int h = tagSize(f);
        boolean mpeg1 = (f[h + 1] >> 3 & 3) == 3;
        int[] rates = mpeg1 ? new int[] {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}
            : new int[] {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        return rates[(f[h + 2] >> 4 & 15) % 15];
    }

    /** TIT2 of an ID3v2.3 tag, "" if none. */
    private static String title(byte[] f) {
        int end = tagSize(f);
        for (int p = 10; p + 10 <= end && f[p] != 0; ) {
            int size = (f[p + 4] & 0xff) << 24 | (f[p + 5] & 0xff) << 16 | (f[p + 6] & 0xff) << 8 | (f[p + 7] & 0xff);
            if (new String(f, p, 4, StandardCharsets.ISO_8859_1).equals("TIT2")) {
                return new String(f, p + 11, size - 1, f[p + 10] == 0 ? StandardCharsets.ISO_8859_1
                    : f[p + 10] == 3 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16).replace("\0", "");
            }
            p += 10 + size;
        }
        return "";
    }
}
