package com.mivorio.dev681525.app842056;

import android.os.Environment;

/**
 * When the audio cache may be used, from the state of the device's external storage, where the
 * downloads are kept.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** Downloads and deletes need the external storage mounted for writing. */
    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** A cached mark is trusted only while the downloaded files can be read. */
    public static boolean isCachingEnabled() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Queued items are downloaded again only while a download can be written. */
    public static boolean isAutoDownloadEnabled() {
        return isStorageWritable();
    }
}
