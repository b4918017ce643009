/*
 * Loads one saved cache file on the service's worker thread. The file is read into a fresh map,
 * which AudioCacheService holds under the file's name unless the service was destroyed meanwhile,
 * and then one local broadcast reports the outcome.
 */
package com.mivorio.dev681525.app842056;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files directory into a new AudioCacheMap, registers it under
 * the file's name with AudioCacheService, then broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR with the FILENAME and the MERGE_AND_DELETE flag it was started with.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.mivorio.dev681525.app842056.AudioCacheLoader.broadcast.";
    static final String EXTRA_FILENAME = "com.mivorio.dev681525.app842056.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev681525.app842056.extra.MERGE_AND_DELETE";
    /**
     * Set by onDestroy on another thread and checked only after read, so a destroyed loader reads
     * the file but registers nothing.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;

        try {
            // A missing file throws FileNotFoundException here and is reported as FILE_NOT_FOUND,
            // not as ERROR.
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
            try {
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);

                // A version other than the map's own throws IOException, which gives ERROR.
                map.read(in);
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                }
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        } catch (RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The outcome names the action, e.g. the prefix plus "LOADED"; the merge flag is echoed
        // back and is false when it was absent.
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
