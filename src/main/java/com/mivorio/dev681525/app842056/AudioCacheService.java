/*
 * Keeps a cache of downloaded audio files keyed by URL, held in an AudioCacheMap that is replaced
 * whenever the service switches to another cache file. Downloads, index saves, index loads and
 * post-download updates are handed by intent to the FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services. Their results come back as local broadcasts to
 * the four inner receivers, which update the map, the pending-download set and the counters, then
 * send AudioCache broadcasts to clients. A static registry maps cache filenames to in-memory maps
 * so that a map survives a switch and can be merged. Comparing change and save times decides when
 * the index is saved: when the last counted download finishes, and on destroy.
 */
package com.mivorio.dev681525.app842056;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance wrapped in a ServiceBinder from onBind; started clients drive it
 * through the actions handled in onStartCommand.
 */
public class AudioCacheService extends Service implements PendingRequest {
    /**
     * The four receivers are created and registered in onCreate and are unregistered and nulled in
     * onDestroy; the null checks in onCreate keep each one from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Every event goes out through this manager, so delivery stays inside the app's process; it
     * must be set in onCreate before any broadcast or registration.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once on first use and then reused, so progress updates change the same builder that
     * produced the foreground notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads started with a foreground notification; onDownloadFinished lowers it and
     * leaves foreground only when it reaches zero.
     */
    private int activeDownloads;
    /**
     * URLs whose download was started here or reported as running and has no final result yet;
     * null rather than empty when no download is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the cache file whose map is held in cache; the empty string means no file has been
     * chosen yet.
     */
    private String currentFile = "";
    /**
     * Name of the save in flight; startSave ignores a repeat for it, and saver results are only
     * acted on when their filename matches it.
     */
    private String savingFile;
    /**
     * Name of the load in flight; loadFile ignores a repeat for it, and loader CANCELLED,
     * FILE_NOT_FOUND and ERROR results only count when they match it.
     */
    private String loadingFile;
    /**
     * A file to load once the running save ends; the saver receiver loads it after any outcome and
     * then clears it.
     */
    private String pendingFile = "";
    /**
     * Set from saveStartTime, not from the moment the save is confirmed, so a change made while a
     * save runs still counts as pending. Example: save starts at 2000, change at 2500,
     * confirmation at 3000; lastSaveTime becomes 2000, which is below 2500, so a save is still
     * due.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Stamped by cacheStatusListener and after loads and merges; hasPendingChanges compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Optional extra listener, called after the STATUS_CHANGE broadcast only when it is not null.
     */
    private StatusListener statusListener;
    /**
     * Static, so registered maps stay reachable across service instances in the same process;
     * created lazily as a ConcurrentHashMap by registerCache.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast whose
     * message is the unable_to_delete_file string formatted with the path.
     */
    private AudioCacheMap.MapListener deleteListener = new AudioCacheMap.MapListener() {
        public final void onDeleteResult(String key, String path, boolean deleted) {
            if(deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Initial map, made when the service object is constructed; onCreate attaches the status
     * listener, and switchCurrentFile or mergeAndDelete may replace it.
     */
    private AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(), deleteListener);

    /**
     * Attached to every map this service makes current, so any status change in the active map
     * reaches clients.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            // Stamping the change time makes hasPendingChanges true, which is what later causes
            // saveIfChanged to write the index.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();

            intent.setAction("com.mivorio.dev681525.app842056.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name, so receivers must map it back with
            // CacheItem.CacheState.valueOf or compare names.
            intent.putExtra("com.mivorio.dev681525.app842056.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev681525.app842056.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if(statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Fixed capacity passed to every AudioCacheMap constructed in this service.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * Each call adds one to the active count before going foreground; all downloads share one
     * notification id, so the service stays in foreground until onDownloadFinished takes the count
     * back to zero.
     */
    private void showForegroundNotification(Notification notification) {
        int id = R.id.audio_download_notification;
        activeDownloads++;
        startForeground(id, notification);
    }

    /**
     * Runs only when the cache filename, URL and path are all non-empty; a null filename from a
     * download without that extra is therefore ignored. AudioCacheUpdater then records the
     * finished download in that file, and its result returns to AudioCacheUpdaterReceiver.
     */
    private void startUpdater(String key, String url, String path, Intent intent) {
        if(key != null && !key.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty()) {
            Intent updateIntent = new Intent("com.mivorio.dev681525.app842056.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

            if(intent != null) {
                 // All extras of the downloader broadcast are copied first, so AUTOPLAY and
                 // AUTOPLAY_INTENT reach the updater; the three puts below then overwrite any keys
                 // of the same name.
                 updateIntent.putExtras(intent.getExtras());
            }
            updateIntent.putExtra("com.mivorio.dev681525.app842056.extra.AUDIO_CACHE_FILENAME", key);
            // The URL goes under the KEY extra, which AudioCacheUpdaterReceiver reads back to find
            // the pending download.
            updateIntent.putExtra("com.mivorio.dev681525.app842056.extra.KEY", url);
            updateIntent.putExtra("com.mivorio.dev681525.app842056.extra.PATH", path);

            // ContextCompat uses startForegroundService on Android O and later and startService
            // before that.
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }

    /**
     * A null map removes the entry for the name, a non-null map replaces it; a null or empty
     * filename is ignored, and the registry is created on the first registration.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0) {
            if(caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if(caches != null) {
                if(map != null) {
                    caches.put(filename, map);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, when nothing has been registered yet, or when the
     * name has no entry.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;

        if(filename != null && filename.length() > 0) {
            if(caches != null) {
                cache = caches.get(filename);
            }
        }
        return cache;
    }

    /**
     * Stores a notfound_<filename> flag set to true in the private "AudioCacheService"
     * preferences; apply writes it asynchronously. loadAndMerge reads this flag and skips files
     * that carry it.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", android.content.Context.MODE_PRIVATE);

            if(settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if(editor != null) {
                    editor.putBoolean("notfound_" + String.valueOf(filename), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A second request for the file already being saved is dropped until a saver result clears
     * savingFile. The intent carries only the filename, so the map is registered under that name
     * first, and the request time is kept for lastSaveTime.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0 && map != null) {
            if(!filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                registerCache(filename, map);
                intent.putExtra("com.mivorio.dev681525.app842056.extra.FILENAME", filename);
                savingFile = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Skips a file that is already loading. Unlike saves, loads use a plain startService; once the
     * request is out, a matching pendingFile no longer needs to wait and is cleared.
     */
    final void loadFile(String filename) {
        if(filename != null && filename.length() > 0) {
            if(!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.mivorio.dev681525.app842056.extra.FILENAME", filename);
                loadingFile = filename;
                this.startService(intent);
                if(filename.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * With no registered map for the name, starts an empty map, registers it and asks the loader
     * for the file; the loader's LOADED result comes back here with save true. With a registered
     * map, reattaches both listeners, merges the previous map's entries into it when save is true
     * and the two maps differ, and makes it current.
     */
    private void switchCurrentFile(String filename, boolean save) {
        AudioCacheMap foundCache = getCache(filename);

        if(foundCache == null) {
            // The previous map is not merged on this path; setCurrentFile saves it first whenever
            // a current file exists.
            cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
            cache.statusListener = cacheStatusListener;
            registerCache(filename, cache);
            loadFile(filename);
        } else {
            foundCache.deleteListener = deleteListener;
            foundCache.statusListener = cacheStatusListener;
            if(save && cache != null && foundCache != cache) {
                foundCache.merge(cache);
            }
            cache = foundCache;
        }
        currentFile = filename;
    }

    /**
     * Reads the flag written by markNotFound; a null or empty name, or a name never flagged, gives
     * false.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;

        if(filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", android.content.Context.MODE_PRIVATE);

            if(settings != null) {
                notFound = settings.getBoolean("notfound_" + String.valueOf(filename), false);
            }
        }
        return notFound;
    }

    /**
     * Folds a file loaded with MERGE_AND_DELETE into the current cache. It acts only for a file
     * other than the current one whose map is registered: it merges the current map into the
     * loaded one, makes that map current, deletes the old file in the background, flags it not
     * found and drops it from the registry. Only then does it return true, which makes the loader
     * receiver stamp a change and broadcast LOADED.
     */
    private boolean mergeAndDelete(String filename) {
        boolean merged = false;

        if(filename != null && filename.length() > 0) {
            if(!filename.equals(currentFile)) {
                AudioCacheMap foundCache = getCache(filename);

                if(foundCache != null) {
                    if(foundCache != null) {
                        foundCache.deleteListener = deleteListener;
                        foundCache.statusListener = cacheStatusListener;
                        if(foundCache != cache && cache != null) {
                            foundCache.merge(cache);
                        }
                        cache = foundCache;

                        // The merged map is registered under the current name, so later saves of
                        // currentFile write the merged entries.
                        registerCache(currentFile, cache);
                    }
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory, where the cache files live.
                    File f = getFileStreamPath(filename);
                    String key = f.getAbsolutePath();

                    if (f.exists()) {
                        // The delete result is not used; the file counts as merged whether or not
                        // deletion succeeds.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            public final void onDeleteResult(boolean deleted) {
                            }
                        });

                        task.execute(key);
                    }
                    // Flagging the file stops loadAndMerge from requesting it again after its
                    // entries have been folded in.
                    markNotFound(this, filename);
                    if(filename != null && filename.length() > 0) {
                        if(caches != null) {
                            caches.remove(filename);
                        }
                    }
                    merged = true;
                }
            }
        }
        return merged;
    }

    /**
     * Writes the current map under currentFile only when a change was stamped after the start of
     * the last confirmed save.
     */
    private void saveIfChanged() {
        if(hasPendingChanges()) {
            startSave(currentFile, cache);
        }
    }

    /**
     * Sent when download finds the URL cached with its file still on disk, so clients can use the
     * path without waiting for a download.
     */
    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev681525.app842056.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev681525.app842056.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Registers and writes the current map under currentFile; setCurrentFile calls this before
     * switching so the outgoing map is not lost.
     */
    private void saveCurrentFile() {

        registerCache(currentFile, cache);
        saveFile(currentFile);
    }

    /**
     * Always writes the current map, whatever the name: a SAVE_CACHE request naming another file
     * saves the current entries under that name.
     */
    private void saveFile(String filename) {
        startSave(filename, cache);
    }

    /**
     * Both times are wall-clock milliseconds, and equal times count as saved. Example: a change at
     * 1000 and a save started at 1500 leave nothing pending until the next change.
     */
    private boolean hasPendingChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // The channel id matches the channel created in onCreate for Android O and later; ongoing
        // and alert-once keep repeated progress updates from alerting again.
        if (notificationBuilder == null) {
            String channelId = "audio_cache";

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Backed by an ArraySet, so adding a URL that is already pending leaves a single entry.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Null-safe for both the set and the URL; download uses it to return true at once for a URL
     * already in progress.
     */
    final boolean isPendingDownload(String url) {
        return ((pendingDownloads != null) && (url != null) && (pendingDownloads.contains(url)));
    }

    /**
     * The set is dropped to null once empty, matching the null test in isPendingDownload and
     * addPendingDownload.
     */
    private void removePendingDownload(String url) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(url);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Example: two downloads queued raise the count to 2; the first finish leaves 1 and stays in
     * foreground; the second reaches 0, saves the index if it changed and leaves foreground,
     * removing the notification. Clamping keeps an extra finish call from leaving a negative
     * count.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the text after the last '/' or, when there is no '/', after the last '\\'; a string
     * with neither is returned whole and null gives "". Examples: "/a/song.mp3" gives "song.mp3",
     * "a/b\\c" gives "b\\c", and a trailing "/" gives "".
     */
    private static String fileName(String uri) {
        String fName = "";
        int dd;

        if(uri == null) {

            return fName;
        }
        dd = uri.lastIndexOf('/');
        if(dd < 0) {
            dd = uri.lastIndexOf('\\');
        }
        if(dd >= 0) {
            fName = uri.substring(dd + 1);
        } else {
            fName = uri;
        }
        return fName;
    }

    /**
     * These setters pass straight through to the current map and do nothing once onDestroy has
     * cleared cache.
     */
    public final void setItemFlag(String key, boolean flag) {
        if(cache != null) {
            cache.setCached(key, flag);
        }
    }

    public final void setItemSize(String key, int size) {
        if(cache != null) {
            cache.setItemSize(key, size);
        }
    }

    public final void setItemSizeAndStatus(String key, int size, CacheItem.CacheState status) {
        if(cache != null) {
            cache.setItemSizeAndStatus(key, size, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if(cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * The filename must not be null. Switching to the current name does nothing. With a current
     * file, its map is saved before the switch; with none yet, save is true so entries gathered
     * before any file was chosen are merged into the target's registered map. With no map at all,
     * the switch happens without saving.
     */
    public final void setCurrentFile(String filename) {
        if(filename.length() > 0) {
            boolean save = false;

            if(cache != null) {
                if(filename.equals(currentFile)) {
                    return;
                }
                if(currentFile != null && currentFile.length() > 0) {
                    saveCurrentFile();
                } else {
                    save = true;
                }
            }
            switchCurrentFile(filename, save);
        }
    }

    /**
     * The filename must not be null. Asks the loader to read another cache file with
     * MERGE_AND_DELETE; the LOADED result then goes to mergeAndDelete. These loads do not set
     * loadingFile, so duplicate requests are not filtered here.
     */
    public final void loadAndMerge(String filename) {
        if(filename.length() > 0) {
            if(!isMarkedNotFound(this, filename) && !filename.equals(currentFile)) { //files already known to be missing are not loaded again
                Intent load = new Intent(this, AudioCacheLoader.class);

                load.putExtra("com.mivorio.dev681525.app842056.extra.FILENAME", filename);
                load.putExtra("com.mivorio.dev681525.app842056.extra.MERGE_AND_DELETE", true);
                startService(load);
            }
        }
    }

    /**
     * Plain download: no overwrite, no autoplay and no start intent.
     */
    public final boolean downloadItem(String url) {
        return download(url, false, false, null);
    }


    /**
     * Returns true when the URL is already pending, when a download was queued, or when the file
     * is already cached and present; returns false for a null or empty URL, no current map, or
     * storage that is not writable.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent startIntent) {
        boolean downloading = false;

        if(isPendingDownload(url)) {

            return true;
        }

        if(cache != null) {
            if (url != null && url.length() > 0) {
                // A cached flag alone is not trusted: the file must still exist at the stored
                // path, otherwise it is fetched again.
                if (overwrite || !cache.isCached(url) || !new File(cache.getPath(url)).exists()) { //we may need to redownload even if we think the file exists
                    if (CacheSettings.isStorageWritable()) {
                        // The item is QUEUED before the downloader starts, so cancelDownload can
                        // already act on it.
                        cache.setStatus(url, CacheItem.CacheState.QUEUED);

                        File rootFile = new File(cache.getRootDirectory());

                        // Makes sure the cache root exists before a path under it is created; the
                        // result of mkdirs is not checked.
                        rootFile.mkdirs();
                        String cachePath = cache.createPath(url);

                        // The path is stored in the map first, then read back from it for the
                        // intent, so the map and the downloader agree on the target.
                        cache.setPath(url, cachePath);
                        Intent intent = new Intent(this, FileDownloader.class);

                        intent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", url);
                        intent.putExtra("com.mivorio.dev681525.app842056.extra.TO_PATH", cache.getPath(url));
                        intent.putExtra("com.mivorio.dev681525.app842056.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY", autoplay);
                        // Tags the download with the current cache file, so FileDownloaderReceiver
                        // can tell whether a result belongs to the current map or to a file
                        // switched away from.
                        intent.putExtra("com.mivorio.dev681525.app842056.extra.AUDIO_CACHE_FILENAME", currentFile);
                        intent.putExtra("com.mivorio.dev681525.app842056.extra.TIMESTAMP", System.currentTimeMillis());
                        if (startIntent != null) {
                            intent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY_INTENT", startIntent);
                        }
                        intent.putExtra("com.mivorio.dev681525.app842056.extra.OVERWRITE", false);
                        ArrayList<String> unacceptable = new ArrayList<String>();

                        // HTML is listed as unacceptable so the downloader can refuse a web page
                        // served in place of audio.
                        unacceptable.add("text/html");

                        intent.putStringArrayListExtra("com.mivorio.dev681525.app842056.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                        // Going foreground and counting the download come before the downloader
                        // starts, so its first broadcast finds the count raised.
                        showForegroundNotification(getNotificationBuilder().setContentText("").build());
                        this.startService(intent);
                        addPendingDownload(url);
                        downloading = true;
                    }
                } else {
                    cache.setStatus(url, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(url, cache.getPath(url));
                    downloading = true;
                }
            }
        }
        return downloading;
    }

    /**
     * Tells clients that a load or save of the named cache file was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev681525.app842056.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev681525.app842056.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a finished download, whether it finished into the current map or was recorded in
     * another file by the updater.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev681525.app842056.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev681525.app842056.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev681525.app842056.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev681525.app842056.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error without a message; the FILE extra is the empty string, so clients cannot tell which
     * file or download failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev681525.app842056.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev681525.app842056.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error carrying a readable message and the key or filename it concerns.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev681525.app842056.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev681525.app842056.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev681525.app842056.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) { //caution, filename may be different from current file
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev681525.app842056.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev681525.app842056.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns "" when there is no current map.
     */
    public final String getCacheDirectory() {
        String dir = "";

        if(cache != null) {
            dir = cache.getRootDirectory();
        }
        return dir;
    }

    /**
     * Returns true whenever the item is cached, even when its path is empty and nothing changes,
     * and before the background delete has finished; returns false when it is not cached, the URL
     * is empty, there is no map or storage is not writable.
     */
    public final boolean deleteItem(String url) {
        if(cache != null && url != null && url.length() > 0 && CacheSettings.isStorageWritable()) {
            boolean cached = cache.isCached(url);

            if(cached == true) {
                final String path = cache.getPath(url);

                if(path != null && path.length() > 0) {
                    // Final copy so the anonymous callback can use the URL.
                    final String key = url;

                    if(new File(path).exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            public final void onDeleteResult(boolean deleted) {
                                // On success the item goes back to not cached and READY and
                                // clients get a DELETED broadcast; on failure only an error
                                // message is sent and the state is kept.
                                if(deleted) {
                                    cache.setCached(key, false);
                                    cache.setStatus(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });

                        task.execute(path);
                    } else {
                        // A missing file only resets the state; no DELETED broadcast is sent in
                        // this case.
                        cache.setCached(key, false);
                        cache.setStatus(key, CacheItem.CacheState.READY);
                    }
                }
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled; the state and counters change later, when
     * the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String url) {
        if(cache != null && url != null && url.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(url);
            boolean cancel = false;

            if(status == CacheItem.CacheState.QUEUED) {
                cancel = true;
            } else if(status == CacheItem.CacheState.DOWNLOADING) {
                cancel = true;
            }
            if(cancel) {
                Intent cancelIntent = new Intent("com.mivorio.dev681525.app842056.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                cancelIntent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", url);
                cancelIntent.putExtra("com.mivorio.dev681525.app842056.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev681525.app842056.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    public final String getItemDirectory(String url) {
        String dir = "";

        if(cache != null) {
            dir = cache.getItemDirectory(url);
        }
        return dir;
    }

    public final String getItemPath(String url) {
        String path = "";

        if(cache != null) {
            path = cache.getPath(url);
        }
        return path;
    }

    /**
     * True only when the map flags the URL as downloaded, not merely when it holds an entry for
     * it.
     */
    public final boolean isCached(String url) {
        boolean cached = false;

        if(cache != null) {
            cached = cache.isCached(url);
        }
        return cached;
    }

    /**
     * True when the map holds an entry for the URL, whatever its state; compare isCached.
     */
    public final boolean isLoaded(String url) {
        boolean loaded = false;

        if(cache != null) {
            loaded = cache.contains(url);
        }
        return loaded;
    }

    /**
     * Falls back to CacheItem.empty() when there is no current map, so callers never get null from
     * this path.
     */
    @Override
    public CacheItem getItem(String url) {
        if(cache != null) {
            return cache.getItem(url);
        }
        return CacheItem.empty();
    }

    @Override
    public IBinder onBind(Intent intent) {

        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true means the system calls onRebind for later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        return true;
    }

    @Override
    public void onCreate() {
        // The broadcast manager is obtained first because the receiver registrations below need
        // it.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.setContext(getApplicationContext());
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the low-importance channel is hidden on
        // the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one before the status
        // listener is attached.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
        }
        cache.statusListener = cacheStatusListener;

        if(downloaderReceiver == null) {
            // The downloader receiver listens for all five FileDownloader results; each filter
            // uses the default category, which every broadcast from these services carries.
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev681525.app842056.FileDownloader.broadcast.DOWNLOADED");

            broadcastFilter.addAction("com.mivorio.dev681525.app842056.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction("com.mivorio.dev681525.app842056.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("com.mivorio.dev681525.app842056.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.mivorio.dev681525.app842056.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, broadcastFilter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev681525.app842056.AudioCacheSaver.broadcast.SAVED");

            broadcastFilter.addAction("com.mivorio.dev681525.app842056.AudioCacheSaver.broadcast.CANCELLED");
            broadcastFilter.addAction("com.mivorio.dev681525.app842056.AudioCacheSaver.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, broadcastFilter);
                // A new saver receiver starts with no save in flight, so the next startSave is
                // never filtered out.
                savingFile = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev681525.app842056.AudioCacheLoader.broadcast.LOADED");

            broadcastFilter.addAction("com.mivorio.dev681525.app842056.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            broadcastFilter.addAction("com.mivorio.dev681525.app842056.AudioCacheLoader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.mivorio.dev681525.app842056.AudioCacheLoader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, broadcastFilter);
                // Likewise no load counts as in flight once the loader receiver is registered.
                loadingFile = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev681525.app842056.AudioCacheUpdater.broadcast.SAVED");

            broadcastFilter.addAction("com.mivorio.dev681525.app842056.AudioCacheUpdater.broadcast.CANCELLED");
            broadcastFilter.addAction("com.mivorio.dev681525.app842056.AudioCacheUpdater.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, broadcastFilter);
            }
        }
    }

    /**
     * START and SET_ITEM do nothing beyond keeping the service started. SAVE_CACHE and LOAD_CACHE
     * use the FILENAME extra, falling back to currentFile. DOWNLOAD and DELETE read the URL from
     * FROM_URI and call download and deleteItem.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if(action.equals("com.mivorio.dev681525.app842056.AudioCache.action.START")) {

        } else if (action.equals("com.mivorio.dev681525.app842056.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.FILENAME");

            // When both the extra and currentFile are empty, filename stays empty or null and
            // startSave ignores it.
            if(filename == null || filename.length() == 0) {
                if(currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev681525.app842056.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED set, the save is skipped unless a change was stamped after the
            // last confirmed save began.
            if(!onlyIfChanged || hasPendingChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev681525.app842056.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.FILENAME");

            if(filename == null || filename.length() == 0) {
                if(currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            loadFile(filename);
        } else if(action.equals("com.mivorio.dev681525.app842056.AudioCache.action.SET_ITEM")) {

        } else if(action.equals("com.mivorio.dev681525.app842056.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev681525.app842056.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY_INTENT");

            download(url, overwrite, autoPlay, autoPlayIntent);
        } else if(action.equals("com.mivorio.dev681525.app842056.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.FROM_URI");

            deleteItem(url);
        }
        // START_NOT_STICKY: after the process is killed the system does not restart the service
        // unless new start intents are waiting.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first so no result arrives during teardown. Unsaved changes are
     * then handed to the saver, and the listeners are detached so a map kept in the static
     * registry no longer calls back into this instance.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if(cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // With cache null, the setters and lookups become no-ops or return defaults.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles loader results. Merge loads go to mergeAndDelete; plain loads count only for the
     * current file, whose registered map is taken up with a merge of the map in use.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev681525.app842056.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.FILENAME");

                if(filename != null && filename.length() > 0) {
                    if(intent.getBooleanExtra("com.mivorio.dev681525.app842056.extra.MERGE_AND_DELETE", false)) {
                        if(mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load for a file the service has since switched away from is
                        // ignored.
                        if(filename.equals(currentFile)) {
                            // save true merges entries set while the load ran into the loaded map
                            // before it becomes current.
                            switchCurrentFile(filename, true);
                            if(filename.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            // Stamping a change makes the freshly merged map due for saving.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if("com.mivorio.dev681525.app842056.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.FILENAME");

                if(filename != null) {
                    if(filename.equals(loadingFile)) {
                        broadcastCancelled(filename);
                        loadingFile = "";
                    }
                }
            } else if("com.mivorio.dev681525.app842056.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.FILENAME");

                // A merge source that does not exist is flagged so loadAndMerge will not ask for
                // it again; plain loads report an error instead.
                if(intent.getBooleanExtra("com.mivorio.dev681525.app842056.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if(filename != null) {
                        if(filename.equals(loadingFile)) {
                            broadcastError();
                            loadingFile = "";
                        }
                    }
                }
            } else if("com.mivorio.dev681525.app842056.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.FILENAME");

                // Errors from merge loads are dropped without flagging, so a later loadAndMerge
                // tries the file again.
                if(!intent.getBooleanExtra("com.mivorio.dev681525.app842056.extra.MERGE_AND_DELETE", false)) {
                    if(filename != null) {
                        if(filename.equals(loadingFile)) {
                            broadcastError();
                            loadingFile = "";
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles saver results. Each outcome that matches savingFile clears it and then starts any
     * waiting pendingFile load, so a queued load is never left behind after a save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev681525.app842056.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.FILENAME");

                if(filename != null) {
                    if(filename.equals(savingFile)) {
                        // Uses the save's start time. Example: change at 1000, save starts at
                        // 1500, change at 1700, confirmed at 2000; lastSaveTime is 1500, so the
                        // change at 1700 is still pending.
                        lastSaveTime = saveStartTime;
                        Intent broadcast = new Intent();

                        broadcast.setAction("com.mivorio.dev681525.app842056.AudioCache.broadcast.SAVED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev681525.app842056.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(broadcast);
                        savingFile = "";
                        if(pendingFile != null && pendingFile.length() > 0) {
                            loadFile(pendingFile);
                            pendingFile = "";
                        }
                    }
                }
            } else if("com.mivorio.dev681525.app842056.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.FILENAME");

                if(filename != null) {
                    if(filename.equals(savingFile)) {
                        broadcastCancelled(filename);
                        savingFile = "";
                        if(pendingFile != null && pendingFile.length() > 0) {
                            loadFile(pendingFile);
                            pendingFile = "";
                        }
                    }
                }
            } else if("com.mivorio.dev681525.app842056.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.FILENAME");

                if(filename != null) {
                    if(filename.equals(savingFile)) {
                        broadcastError();
                        savingFile = "";
                        if(pendingFile != null && pendingFile.length() > 0) {
                            loadFile(pendingFile);
                            pendingFile = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater for downloads recorded in a file that is not current.
     * Only a pending URL releases its download count; others get only the broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev681525.app842056.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.KEY");

                if(url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY", false);

                    if(autoplay) {
                        PendingIntent startIntent = intent.getParcelableExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY_INTENT");

                        if(startIntent != null) {
                            try {
                                // A cancelled start intent is ignored; the download still counts
                                // as done.
                                startIntent.send();
                            } catch (PendingIntent.CanceledException ex2) {
                            }
                        }
                    }

                    if(isPendingDownload(url)) {
                        removePendingDownload(url);
                        broadcastDownloaded(url, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(url, path);
                    }
                }
            } else if("com.mivorio.dev681525.app842056.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error results only release a pending download; no client broadcast is
                // sent for them.
                String url = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.KEY");

                if (url != null && url.length() > 0) {
                    if(isPendingDownload(url)) {
                        removePendingDownload(url);
                        onDownloadFinished();
                    }
                }
            } else if("com.mivorio.dev681525.app842056.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.KEY");

                if(url != null && url.length() > 0) {
                    if(isPendingDownload(url)) {
                        removePendingDownload(url);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. A result is applied to the current map when it was tagged
     * with the current file or when the map already holds the URL; downloads for other files are
     * then recorded through startUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = false;

            if(filename != null && filename.equals(currentFile)) {
                isCurrentFile = true;
            }

            if("com.mivorio.dev681525.app842056.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.FROM_URI");

                // A download started elsewhere is added to the pending set here but does not raise
                // activeDownloads.
                if(url != null && url.length() > 0 && (isCurrentFile || cache.contains(url))) {
                    String path = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.TO_PATH");

                    cache.setStatus(url, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(url);
                    Intent broadcast = new Intent();

                    broadcast.setAction("com.mivorio.dev681525.app842056.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", url);
                    broadcast.putExtra("com.mivorio.dev681525.app842056.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }
            if("com.mivorio.dev681525.app842056.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.FROM_URI");

                if(url != null && url.length() > 0) {
                    if(isCurrentFile || cache.contains(url)) {
                        String path = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.TO_PATH");

                        // The item is marked cached and DOWNLOADED before autoplay starts, so a
                        // player launched by the start intent finds the item ready.
                        cache.setCached(url, true);
                        cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);

                        if(intent.getBooleanExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY", false)) {
                            PendingIntent startIntent = intent.getParcelableExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY_INTENT");
                            if(startIntent != null) {
                                try {
                                    startIntent.send();
                                } catch(PendingIntent.CanceledException ex2) {
                                }
                            }
                        }

                        // Computed before removePendingDownload, which would otherwise make
                        // isPendingDownload false and skip the decrement.
                        boolean shouldDecrement = isCurrentFile || isPendingDownload(url);

                        removePendingDownload(url);
                        broadcastDownloaded(url, path);
                        if(shouldDecrement) {
                            onDownloadFinished();
                        }
                    }
                    // A download tagged with another cache file is handed to the updater even if
                    // the current map also holds the URL, so that file records it as well.
                    if(!isCurrentFile) {
                        String path = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.TO_PATH");

                        startUpdater(filename, url, path, intent);
                    }
                }
            } else if("com.mivorio.dev681525.app842056.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String downloadUrl = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.FROM_URI");

                if(downloadUrl != null && downloadUrl.length() > 0 && (isCurrentFile || cache.contains(downloadUrl))) {
                    // Counts are narrowed by the int casts, so byte counts above Integer.MAX_VALUE
                    // do not keep their value in the progress bar.
                    long transferred = intent.getLongExtra("com.mivorio.dev681525.app842056.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev681525.app842056.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.TO_PATH");
                    String name = "";

                    if (path != null) {
                        name = fileName(path);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) total, (int) transferred, false)
                            .build();

                    // Using the foreground notification's id replaces its content instead of
                    // adding a second notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if("com.mivorio.dev681525.app842056.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String downloadUrl = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.FROM_URI");

                if(downloadUrl != null && downloadUrl.length() > 0 && (isCurrentFile || cache.contains(downloadUrl))) {

                    cache.setStatus(downloadUrl, CacheItem.CacheState.CANCELLED);

                    // Releases a download counted here, or any result for the current file, so the
                    // foreground count can fall to zero.
                    if(isCurrentFile || isPendingDownload(downloadUrl)) {
                        removePendingDownload(downloadUrl);
                        onDownloadFinished();
                    }
                }
            } else if("com.mivorio.dev681525.app842056.FileDownloader.broadcast.ERROR".equals(action)) {
                String downloadUrl = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.FROM_URI");

                if(downloadUrl != null && downloadUrl.length() > 0 && (isCurrentFile || cache.contains(downloadUrl))) {
                    cache.setStatus(downloadUrl, CacheItem.CacheState.ERROR);

                    String errorMessage = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.ERROR_MESSAGE");

                    // A message from the downloader is passed on without a FILE extra; without
                    // one, broadcastError sends an empty FILE.
                    if(errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();

                        broadcast.setAction("com.mivorio.dev681525.app842056.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev681525.app842056.extra.ERROR_MESSAGE", errorMessage);
                        localBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                    if(isCurrentFile || isPendingDownload(downloadUrl)) {
                        removePendingDownload(downloadUrl);
                        onDownloadFinished();
                    }
                }
            }
        }
    }
}
