package com.mivorio.dev681525.app842056;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Fetches a url into a file. The body is written to a temporary file beside the target, which
 * takes the target's name only once it is complete, so a failed or cancelled download leaves no
 * partial file.
 */
final class UrlDownloader {
    interface ProgressListener {
        /** Told the bytes read so far; returns true to cancel the download. */
        boolean onProgress(long bytes);

        /** Told the length of the body before the transfer, -1 when unknown. */
        void setTotalBytes(long total);

        /** The number of bytes between two onProgress calls. */
        int getProgressInterval();
    }

    private UrlDownloader() {
    }

    /**
     * Returns when the file is in place or when the listener cancelled. Throws an IOException
     * with a readable message for an answer other than 2xx, an unacceptable content type or a
     * failed transfer.
     */
    static void download(String fromUri, File target, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        File temp = new File(target.getPath() + ".part");

        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;

                http.setInstanceFollowRedirects(true);
                int code = http.getResponseCode();
                if (code < 200 || code > 299) {
                    throw new IOException(fromUri + ": " + code + " " + http.getResponseMessage());
                }
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                String mimeType = type.split(";")[0].trim();

                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        throw new IOException(fromUri + ": unacceptable content type " + mimeType);
                    }
                }
            }
            long total = connection.getContentLength();
            listener.setTotalBytes(total);
            long interval = Math.max(1, listener.getProgressInterval());
            long bytes = 0;
            long nextReport = interval;
            boolean cancelled = false;

            target.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[16384];
                    int n;

                    while (!cancelled && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        if (bytes >= nextReport) {
                            nextReport = bytes + interval;
                            cancelled = listener.onProgress(bytes);
                        }
                    }
                    if (!cancelled) {
                        cancelled = listener.onProgress(bytes);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (cancelled) {
                return;
            }
            if (total >= 0 && bytes < total) {
                throw new IOException(fromUri + ": transfer ended after " + bytes + " of " + total + " bytes");
            }
            if (!temp.renameTo(target) && !(target.delete() && temp.renameTo(target))) {
                throw new IOException(target + ": cannot be written");
            }
        } finally {
            temp.delete();
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
