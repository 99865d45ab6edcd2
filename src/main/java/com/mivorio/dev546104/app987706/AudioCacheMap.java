/*
 * In-memory cache index keyed by uri, shared by the cache services and the screens. Every accessor
 * that touches items synchronizes on the map, and AudioCacheSaver and AudioCacheUpdater lock the
 * same object when they reach into items directly. Eviction comes from a LinkedHashMap in access
 * order: each get or put moves an entry to the end, and an insertion past maxEntries removes the
 * front entry.
 */
package com.mivorio.dev546104.app987706;

import android.os.Environment;
import android.webkit.URLUtil;

import com.mivorio.dev546104.app987706.CacheItem.CacheState;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache index: a CacheItem for each uri, at most maxEntries of them. Beyond that the least
 * recently used entry is dropped; a downloaded entry's file is deleted and the outcome reported to
 * deleteListener. Downloaded files live in Music/AudioCache on the shared storage.
 */
class AudioCacheMap {
	/**
	 * With capacity 0 every insertion is evicted at once, so EMPTY never keeps an entry, and item
	 * still returns a new CacheItem that is not stored.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Told of every change made through setStatus, if set.
	 */
	CacheBinding.StatusListener statusListener;
	/**
	 * Non-final, so it can be attached after construction.
	 */
	CacheDeleteListener deleteListener;
	/**
	 * Exposed for the writers, which must lock the map while iterating it.
	 */
	final LinkedHashMap<String, CacheItem> items;

	AudioCacheMap(final int maxEntries, CacheDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// The true argument selects access order, so get, put and putAll all make an entry the
		// most recent.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Runs after each insertion: with maxEntries 2, adding a third distinct uri
				// removes the least recently used one.
				if (size() <= maxEntries) {
					return false;
				}
				CacheItem item = eldest.getValue();
				// Only downloaded entries with a file name touch the disk, and all others are
				// dropped silently.
				if (item.cached && item.fileName.length() > 0) {
					File file = new File(getDirectory(), item.fileName);
					// A file that is already gone counts as a successful delete.
					boolean success = !file.exists() || file.delete();
					if (AudioCacheMap.this.deleteListener != null) {
						AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), item.fileName, success);
					}
				}
				// Past capacity the eldest entry is always removed, whether or not its file delete
				// worked.
				return true;
			}
		};
	}

	/** The entry for uri, added if missing. */
	synchronized CacheItem item(String uri) {
		// This lookup also refreshes the entry's recency.
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	/** The other map's entries replace this one's. */
	synchronized void merge(AudioCacheMap other) {
		synchronized (other) {
			// putAll copies references, so both maps then share the same CacheItem objects, and
			// capacity eviction applies as each entry goes in.
			items.putAll(other.items);
		}
	}

	synchronized boolean isDownloaded(String uri) {
		CacheItem item = items.get(uri);
		// An unknown uri counts as not downloaded.
		return item != null && item.cached;
	}

	synchronized String getPath(String uri) {
		CacheItem item = items.get(uri);
		// Gives an empty string, not null, when there is no entry or no file name.
		return (item != null && item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "");
	}

	synchronized void setStatus(String uri, CacheState status) {
		// item creates a missing entry, so setting a status also registers the uri.
		item(uri).state = status;
		if (statusListener != null) {
			// The listener is called while the map's lock is held.
			statusListener.onStatusChanged(uri, status);
		}
	}

	synchronized CacheState getStatus(String uri) {
		CacheItem item = items.get(uri);
		return (item != null ? item.state : CacheState.NONE);
	}

	String getDirectory() {
		// Points into shared external Music storage, not app-private files; only the path is
		// built, and nothing is created.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
	}

	String createFileName(String uri) {
		// The random UUID prefix keeps names apart even when two uris guess the same name, giving
		// "<uuid>-song.mp3" for each.
		return UUID.randomUUID() + "-" + URLUtil.guessFileName(uri, null, null);
	}

	synchronized void setFileName(String uri, String fileName) {
		item(uri).fileName = fileName;
	}

	synchronized void setDownloaded(String uri, boolean downloaded) {
		item(uri).cached = downloaded;
	}

	synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// An unknown uri gives CacheItem.empty() and adds no entry.
		return (item != null ? item : CacheItem.empty());
	}

	synchronized void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	synchronized void setProgressAndStatus(String uri, int progress, CacheState status) {
		// Progress goes in before the status so the status listener already sees the new progress.
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	synchronized boolean contains(String uri) {
		// containsKey does not count as an access, so it leaves the eviction order alone.
		return items.containsKey(uri);
	}

	synchronized String getFileName(String uri) {
		CacheItem item = items.get(uri);
		return (item != null ? item.fileName : "");
	}

	interface CacheDeleteListener {
		void onDeleted(String uri, String fileName, boolean success);
	}
}
