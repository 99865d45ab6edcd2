/*
 * Holds one cached uri's state, starting at NONE with an empty file name, zero progress and not
 * cached.
 */
package com.mivorio.dev546104.app987706;

/**
 * One uri's entry in an AudioCacheMap.
 */
class CacheItem {
	CacheState state = CacheState.NONE;
	/** The file is downloaded. */
	boolean cached;
	/** The cached file's name in the cache directory. */
	String fileName = "";
	int progress;

	static CacheItem empty() {
		return new CacheItem();
	}

	enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}
}
