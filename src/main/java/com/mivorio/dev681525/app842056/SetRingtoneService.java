/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the extras,
 * setTone copies the file and registers it, and open picks the source in this order: asset, then
 * cached copy, then network. The result is a local broadcast whose action is RINGTONE_SET or
 * ERROR, with no extras, so a listener learns only whether the tone was set.
 */
package com.mivorio.dev681525.app842056;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies its file (the
 * asset, else the downloaded copy, else the file at its URL) into the shared Ringtones,
 * Notifications or Alarms folder, adds it to MediaStore as that kind of sound and sets it as the
 * default of its type. Answers RINGTONE_SET, or ERROR when the file can't be read or written.
 */
public class SetRingtoneService extends IntentService {

    /**
     * AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE are request extras; RINGTONE_SET and ERROR are
     * the actions of the reply broadcast.
     */
    public static final String AUDIO_ITEM = "com.mivorio.dev681525.app842056.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.mivorio.dev681525.app842056.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mivorio.dev681525.app842056.SetRingtoneService.ERROR";

    /** The cache file the screens share (AudioCacheService.setCurrentFile). */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Used for both the connect timeout and the read timeout of the URL download in open.
     */
    private static final int TIMEOUT_MS = 10000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type means TYPE_RINGTONE.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        try {
            // A null item skips setTone, and any false result, IOException or SecurityException
            // leads to the ERROR broadcast.
            set = item != null && setTone(item, folder, type);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set ? RINGTONE_SET : ERROR));
    }

    private boolean setTone(AudioItem item, String folder, int type) throws IOException {
        // Any type that is neither alarm nor notification lands in the Ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The file keeps the uri's last segment, so "a/b/tone.mp3" becomes "tone.mp3"; an existing
        // file of that name is overwritten.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || (!dir.isDirectory() && !dir.mkdirs())) {
            return false;
        }
        File tone = new File(dir, name);
        InputStream in = open(item, folder);
        try {
            OutputStream out = new FileOutputStream(tone);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the stream, so the loop stops there.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Both streams are closed even when a read or write throws; the output stream is
                // closed first.
                out.close();
            }
        } finally {
            in.close();
        }

        String path = tone.getAbsolutePath();
        // The MIME type comes from the name's extension; when it is unknown, "audio/mpeg" is
        // stored.
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, tone.length());
        // Exactly one of the three flags matches the type, and IS_MUSIC is set false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The content uri for the volume is chosen from the file's path.
        Uri media = MediaStore.Audio.Media.getContentUriForPath(path);
        // A tone set before from the same file is replaced, not listed twice.
        getContentResolver().delete(media, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        Uri uri = getContentResolver().insert(media, values);
        // A failed insert sends ERROR, and the default tone stays as it was.
        if (uri == null) {
            return false;
        }
        // This can throw SecurityException, which onHandleIntent turns into ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /** The asset folder/uri; for a remote track its downloaded copy when the cache holds one, else its URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For example, folder "F/playlist_1" with uri "a.mp3" opens "F/playlist_1/a.mp3"; a
            // null or empty folder opens the uri alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        // A cache entry whose file is gone falls through to the network download.
        if (cache != null && cache.isCached(item.uri)) {
            File file = new File(cache.getPath(item.uri));
            if (file.isFile()) {
                return new FileInputStream(file);
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        int code = connection.getResponseCode();
        // Any code other than 200 throws, for example 404 or 206, and the connection is closed
        // first; on success the caller closes the stream.
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException(item.uri + ": HTTP " + code);
        }
        return connection.getInputStream();
    }
}
