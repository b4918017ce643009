package com.mivorio.dev681525.app842056;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast v1 server's status page, http://host:port/7.html for the stream's URI, whose
 * body is "current,status,peak,max,unique,bitrate,song title". On failure the listener gets the
 * URI with NO_ANSWER or NOT_A_STATUS_PAGE, then no info (null).
 */
public class ShoutcastInfoTask extends InfoLoadTask<String, TrackInfo> {

    public interface DownloadListener {
        void onTrackInfo(TrackInfo trackInfo);

        void onError(String uri, int code);
    }

    static final int NO_ANSWER = -1;
    static final int NOT_A_STATUS_PAGE = -3;
    private static final int TIMEOUT_MS = 10000;

    private final DownloadListener listener;
    private String uri;
    private int error;

    public ShoutcastInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        uri = uris[0];
        String page;
        try {
            URL stream = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast v1 serves the page to browsers only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = NOT_A_STATUS_PAGE;
                    return null;
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = NO_ANSWER;
            return null;
        }
        TrackInfo info = parse(page);
        if (info == null) {
            error = NOT_A_STATUS_PAGE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (trackInfo == null) {
            listener.onError(uri, error);
        }
        listener.onTrackInfo(trackInfo);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // The page is a few hundred bytes; more than 64 KB is not a status page.
        while ((n = in.read(buffer)) > 0 && out.size() < 65536) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("ISO-8859-1");
    }

    /** The body's text split into the seven fields; null when it does not have them. */
    static TrackInfo parse(String page) {
        String text = page;
        int body = text.toLowerCase().indexOf("<body>");
        if (body >= 0) {
            text = text.substring(body + 6);
        }
        text = text.replaceAll("<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6]);
    }
}
