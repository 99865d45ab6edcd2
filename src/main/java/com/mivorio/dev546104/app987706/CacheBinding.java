/*
 * Lists what a cache client can do, keyed by track uri: pick or merge cache files, start, cancel
 * or delete downloads, read an entry and its path, and set an entry's progress, status and
 * downloaded flag. StatusListener is handed a uri with its new CacheState.
 */
package com.mivorio.dev546104.app987706;

import android.app.PendingIntent;

import com.mivorio.dev546104.app987706.CacheItem.CacheState;

/**
 * What a client reaches through AudioCacheService's ServiceBinder.
 */
interface CacheBinding {
	void selectCache(String fileName);

	void mergeCacheFile(String fileName);

	boolean startDownload(String uri);

	boolean download(String uri, boolean allowStream, boolean autoplay, PendingIntent autoplayIntent);

	void cancelDownload(String uri);

	boolean deleteDownload(String uri);

	CacheItem getItem(String uri);

	void setProgress(String uri, int progress);

	void setProgressAndStatus(String uri, int progress, CacheState status);

	void setDownloaded(String uri, boolean downloaded);

	void setStatus(String uri, CacheState status);

	boolean contains(String uri);

	boolean isDownloaded(String uri);

	String getPath(String uri);

	String getFileName(String uri);

	String getDirectory();

	interface StatusListener {
		void onStatusChanged(String uri, CacheState status);
	}
}
