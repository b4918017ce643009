package com.mivorio.dev681525.app842056;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY (a url) downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which
 * is not the service's current file, and saves that file. The map registered under the name is
 * used, else the file is read (a missing file starts empty) and its map registered. Broadcasts
 * SAVED, CANCELLED or ERROR carrying the extras it was started with. Started as a foreground
 * service, so it goes foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_PREFIX = "com.mivorio.dev681525.app842056.AudioCacheUpdater.broadcast.";
    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev681525.app842056.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_PREFIX = "com.mivorio.dev681525.app842056.extra.";
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCache(filename);

        if (map == null) {
            map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                try {
                    map.read(in);
                } finally {
                    in.close();
                }
            } catch (FileNotFoundException e) {
                // A file never saved starts empty.
            } catch (IOException e) {
                e.printStackTrace();
                map = null;
            } catch (RuntimeException e) {
                e.printStackTrace();
                map = null;
            }
            if (map != null) {
                AudioCacheService.registerCache(filename, map);
            }
        }
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            map.setPath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            if (AudioCacheSaver.save(this, filename, map)) {
                result = "SAVED";
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
