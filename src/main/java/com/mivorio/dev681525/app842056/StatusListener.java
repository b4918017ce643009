package com.mivorio.dev681525.app842056;

/**
 * Told of every change of an item's status in an AudioCacheMap.
 */
interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
