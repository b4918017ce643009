package com.mivorio.dev681525.app842056;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by url. Downloads lie in the app's external files
 * directory, one folder per url. At most capacity records are kept: the least recently used one
 * beyond it is dropped and its file deleted, which deleteListener is told of. Every status change
 * is told to statusListener. Reached from the service and from the loader, saver and updater
 * threads, so every access holds the map's lock.
 */
public class AudioCacheMap {
    interface MapListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    private static final int VERSION = 1;
    private static Context context;

    volatile StatusListener statusListener;
    volatile MapListener deleteListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, MapListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > AudioCacheMap.this.capacity) {
                    drop(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    /** The context whose external files directory holds the downloads. */
    static void setContext(Context appContext) {
        context = appContext;
    }

    private void drop(String key, CacheItem item) {
        if (item.cached && item.fileName != null && new File(item.fileName).exists()) {
            boolean deleted = new File(item.fileName).delete();
            MapListener listener = deleteListener;

            if (listener != null) {
                listener.onDeleteResult(key, item.fileName, deleted);
            }
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);

        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Copies the other map's records in, replacing records of the same url. */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();

        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                copy.put(e.getKey(), copy(e.getValue()));
            }
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setItemSize(String key, int size) {
        item(key).size = size;
    }

    public void setItemSizeAndStatus(String key, int size, CacheItem.CacheState status) {
        synchronized (this) {
            item(key).size = size;
        }
        setStatus(key, status);
    }

    /** Creates the record if needed; a changed status is told to statusListener. */
    public void setStatus(String key, CacheItem.CacheState status) {
        boolean changed;

        synchronized (this) {
            CacheItem item = item(key);

            changed = item.state != status;
            item.state = status;
        }
        StatusListener listener = statusListener;

        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);

        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);

        return item != null && item.cached;
    }

    /** The downloaded file's path, "" when none is set. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);

        return item != null && item.fileName != null ? item.fileName : "";
    }

    public synchronized void setPath(String key, String path) {
        item(key).fileName = path;
    }

    /** The app's external files directory, "" while there is none. */
    public String getRootDirectory() {
        File dir = context != null ? context.getExternalFilesDir(null) : null;

        return dir != null ? dir.getAbsolutePath() : "";
    }

    /** The folder a url's download goes to, so urls ending in the same name keep apart. */
    public String getItemDirectory(String url) {
        return getRootDirectory() + File.separator + Integer.toHexString(String.valueOf(url).hashCode());
    }

    /** Makes the url's folder and returns the path its download is written to. */
    public String createPath(String url) {
        File dir = new File(getItemDirectory(url));

        dir.mkdirs();
        return new File(dir, URLUtil.guessFileName(url, null, null)).getAbsolutePath();
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /** A copy of the url's record, or CacheItem.empty() when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);

        return item != null ? copy(item) : CacheItem.empty();
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();

        copy.cached = item.cached;
        copy.fileName = item.fileName;
        copy.size = item.size;
        copy.state = item.state;
        return copy;
    }

    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();

            out.writeUTF(e.getKey());
            out.writeBoolean(item.cached);
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeInt(item.size);
            out.writeUTF(item.state.name());
        }
    }

    synchronized void read(DataInputStream in) throws IOException {
        if (in.readInt() != VERSION) {
            throw new IOException("Unknown cache file version");
        }
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = item(key);

            item.cached = in.readBoolean();
            String path = in.readUTF();
            item.fileName = path.length() > 0 ? path : null;
            item.size = in.readInt();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
        }
    }
}
