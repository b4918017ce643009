/*
 * Pulls artist, album, year and genre from an audio asset off the main thread. doInBackground
 * opens the descriptor's stream and hands it to readTags, which tries an ID3v2 tag at the start
 * and falls back to an ID3v1 block at the end. parseV2 walks the frames, text decodes each one,
 * and parseV1 reads fixed offsets. metadata turns four nulls into a null result, which
 * onPostExecute passes to the callback as is.
 */
package com.mivorio.dev681525.app842056;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads an asset file's own ID3 tags: the ID3v2 text frames for artist, album, year and genre,
 * else the ID3v1 block at its end. The callback gets them on the main thread, null when the file
 * has none or can't be read.
 */
public class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor, TrackMetadata> {

    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; any IOException, including one from close, yields
        // null.
        try {
            InputStream in = files[0].createInputStream();
            try {
                return readTags(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onTrackInfo(metadata);
    }

    /** The tags of the audio file the stream starts at; null when it has none. */
    static TrackMetadata readTags(InputStream in) throws IOException {
        // The last 128 bytes read so far stay at the end of tail, for an ID3v1 block.
        byte[] tail = new byte[128 + 8192];
        // A file shorter than 10 bytes skips the ID3v2 branch, and whatever it read stays in tail
        // as the start of the ID3v1 search.
        int length = readFully(in, tail, 0, 10);
        if (length == 10 && tail[0] == 'I' && tail[1] == 'D' && tail[2] == '3') {
            // The size is the syncsafe field at bytes 6 to 9 and leaves out the 10-byte header; a
            // tag cut short by the end of the stream gives null without trying ID3v1.
            byte[] tag = new byte[syncsafe(tail, 6)];
            if (readFully(in, tag, 0, tag.length) < tag.length) {
                return null;
            }
            TrackMetadata metadata = parseV2(tail[3], tail[5], tag);
            if (metadata != null) {
                return metadata;
            }
            // When the tag holds none of the four frames, the header bytes are dropped and the
            // rest of the stream is scanned for an ID3v1 block.
            length = 0;
        }
        int n;
        while ((n = in.read(tail, length, tail.length - length)) > 0) {
            length += n;
            // Once tail is full, its last 128 bytes move to the front so a trailing block is never
            // split: after 8320 bytes the next read starts at offset 128.
            if (length == tail.length) {
                System.arraycopy(tail, length - 128, tail, 0, 128);
                length = 128;
            }
        }
        // For a 300-byte file without ID3v2 the loop ends at length 300 and the block is looked
        // for at offset 172.
        return length >= 128 ? parseV1(tail, length - 128) : null;
    }

    private static int readFully(InputStream in, byte[] buffer, int offset, int count) throws IOException {
        int done = 0;
        int n;
        while (done < count && (n = in.read(buffer, offset + done, count - done)) > 0) {
            done += n;
        }
        return done;
    }

    private static int syncsafe(byte[] b, int at) {
        // Seven bits per byte with the top bit ignored: bytes 00 00 02 01 give 2*128 + 1 = 257.
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
    }

    private static int int32(byte[] b, int at) {
        // Big-endian; a set top bit makes the value negative, which the frame loop treats as the
        // end.
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
    }

    /** Drops the zero byte that unsynchronisation puts after each 0xFF. */
    private static byte[] unsynchronise(byte[] b, int from, int to) {
        byte[] out = new byte[to - from];
        int n = 0;
        for (int i = from; i < to; i++) {
            out[n++] = b[i];
            // Example: FF 00 E0 becomes FF E0; a final FF is kept.
            if ((b[i] & 0xff) == 0xff && i + 1 < to && b[i + 1] == 0) {
                i++;
            }
        }
        byte[] result = new byte[n];
        System.arraycopy(out, 0, result, 0, n);
        return result;
    }

    /** Text frames of an ID3v2.2, 2.3 or 2.4 tag (the bytes after its 10-byte header). */
    private static TrackMetadata parseV2(int version, int flags, byte[] tag) {
        // Version 2.2 with flag 0x40 marks a compressed tag, which is not read.
        if (version < 2 || version > 4 || (version == 2 && (flags & 0x40) != 0)) {
            return null;
        }
        // Tag-wide unsynchronisation applies to 2.2 and 2.3; in 2.4 it is a per-frame flag,
        // handled below.
        if (version < 4 && (flags & 0x80) != 0) {
            tag = unsynchronise(tag, 0, tag.length);
        }
        int at = 0;
        if (version > 2 && (flags & 0x40) != 0 && tag.length >= 4) {
            // In 2.3 the extended header's size field leaves out its own four bytes, while in 2.4
            // the syncsafe size includes them.
            at = version == 3 ? 4 + int32(tag, 0) : syncsafe(tag, 0);
        }
        int headerLength = version == 2 ? 6 : 10;
        String artist = null;
        String album = null;
        String year = null;
        String genre = null;
        // A zero byte where a frame id belongs starts the padding; at >= 0 stops on an overflowed
        // offset.
        while (at >= 0 && at + headerLength <= tag.length && tag[at] != 0) {
            String id = new String(tag, at, version == 2 ? 3 : 4, Charset.forName("ISO-8859-1"));
            // 2.2 frames have a 6-byte header with a 3-byte id and size; 2.3 and 2.4 frames have a
            // 10-byte header whose last byte is read as format.
            int size = version == 2 ? (tag[at + 3] & 0xff) << 16 | (tag[at + 4] & 0xff) << 8 | (tag[at + 5] & 0xff)
                    : version == 3 ? int32(tag, at + 4) : syncsafe(tag, at + 4);
            int start = at + headerLength;
            if (size < 0 || start + size > tag.length) {
                break;
            }
            byte[] data = tag;
            int from = start;
            int to = start + size;
            int format = version == 2 ? 0 : tag[at + 9];
            // Compressed or encrypted frames are not decoded, but they are still stepped past by
            // their size.
            boolean skip = version == 3 ? (format & 0xc0) != 0 : (format & 0x0c) != 0;
            // A grouping byte leads the data.
            if ((format & (version == 3 ? 0x20 : 0x40)) != 0) {
                from++;
            }
            // In 2.4 the grouping byte is dropped first, then unsynchronisation is undone, then
            // the 4-byte data length indicator is skipped in the decoded bytes.
            if (version == 4 && (format & 0x02) != 0) {
                data = unsynchronise(tag, from, to);
                from = 0;
                to = data.length;
            }
            if (version == 4 && (format & 0x01) != 0) {
                from += 4;
            }
            String text = skip ? null : text(data, from, to);
            if (text != null) {
                // Only the first frame of each kind counts.
                if (artist == null && (id.equals("TP1") || id.equals("TPE1"))) {
                    artist = text;
                } else if (album == null && (id.equals("TAL") || id.equals("TALB"))) {
                    album = text;
                } else if (year == null && (id.equals("TYE") || id.equals("TYER") || id.equals("TDRC"))) {
                    // TDRC holds a time stamp, "yyyy-MM-dd…"; its year leads it.
                    year = text.length() > 4 ? text.substring(0, 4) : text;
                } else if (genre == null && (id.equals("TCO") || id.equals("TCON"))) {
                    genre = text;
                }
            }
            at = start + size;
        }
        return metadata(artist, album, year, genre);
    }

    /** A text frame's first string, after its encoding byte; null when empty. */
    private static String text(byte[] data, int from, int to) {
        if (to - from < 1) {
            return null;
        }
        String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
        int encoding = data[from];
        // Encodings 0 to 3 index charsets; UTF-16 decodes by its byte order mark.
        if (encoding < 0 || encoding > 3) {
            return null;
        }
        return clean(new String(data, from + 1, to - from - 1, Charset.forName(charsets[encoding])));
    }

    private static String clean(String s) {
        int end = s.indexOf('\0');
        // Cutting at the first NUL keeps only the first of several strings; a blank result gives
        // null.
        s = (end >= 0 ? s.substring(0, end) : s).trim();
        return s.length() > 0 ? s : null;
    }

    /** The 128-byte ID3v1 block: "TAG", title, artist, album, year, comment, genre number. */
    private static TrackMetadata parseV1(byte[] b, int at) {
        if (b[at] != 'T' || b[at + 1] != 'A' || b[at + 2] != 'G') {
            return null;
        }
        Charset latin1 = Charset.forName("ISO-8859-1");
        // 255 means no genre; other numbers come out in parentheses, so 17 gives "(17)".
        int genre = b[at + 127] & 0xff;
        // The title at offset 3 is skipped; artist and album take 30 bytes at 33 and 63, and the
        // year takes 4 bytes at 93.
        return metadata(clean(new String(b, at + 33, 30, latin1)), clean(new String(b, at + 63, 30, latin1)),
                clean(new String(b, at + 93, 4, latin1)), genre == 0xff ? null : "(" + genre + ")");
    }

    private static TrackMetadata metadata(String artist, String album, String year, String genre) {
        if (artist == null && album == null && year == null && genre == null) {
            return null;
        }
        return new TrackMetadata(artist, album, year, genre);
    }
}
