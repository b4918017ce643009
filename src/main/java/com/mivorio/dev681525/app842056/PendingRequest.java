package com.mivorio.dev681525.app842056;

/**
 * Answers the cache record held for a url.
 */
interface PendingRequest {
    CacheItem getItem(String url);
}
