package com.mivorio.dev681525.app842056;

/**
 * One entry of the audio cache, keyed by the track's URL.
 */
public class CacheItem {
	public enum CacheState {
		NONE,
		QUEUED,
		DOWNLOADING,
		READY,
		DOWNLOADED,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED,
		CANCELLED,
		ERROR
	}

	/** True once the file is fully downloaded. */
	public boolean cached;
	/** Path of the cached file, or null. */
	public String fileName;
	public int size;
	public CacheState state = CacheState.NONE;

	/**
	 * A fresh entry (not cached, no file, NONE) for a URL the cache does not hold.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
