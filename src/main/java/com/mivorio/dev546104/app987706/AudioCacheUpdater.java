/*
 * IntentService that records one finished download in a cache index file. It uses the registered
 * map for the name, or else reads the file or starts an empty map. It then marks the KEY entry
 * downloaded with the file name taken from PATH and writes the map back. A registered map is
 * changed in place, so its holders see the download at once.
 */
package com.mivorio.dev546104.app987706;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev546104.app987706.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map too, if any) and broadcasts SAVED, CANCELLED or ERROR with the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	/**
	 * Kept apart from AudioCacheSaver's id.
	 */
	private static final int NOTIFICATION_ID = 546106;
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.AUDIO_CACHE_FILENAME");
		String result = "SAVED";
		try {
			File file = getFileStreamPath(fileName);
			AudioCacheMap map = AudioCacheService.getCache(fileName);
			if (map == null) {
				// A map read from disk or newly made here is saved but never registered.
				map = (file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null));
			}
			// The three fields change as a unit under the map's lock, so a concurrent writer never
			// sees the entry half updated.
			synchronized (map) {
				CacheItem item = map.item(intent.getStringExtra("com.mivorio.dev546104.app987706.extra.KEY"));
				item.fileName = AudioCacheService.fileNameOf(intent.getStringExtra("com.mivorio.dev546104.app987706.extra.PATH"));
				item.cached = true;
				item.state = CacheState.DOWNLOADED;
			}
			// The cancel check follows the in-memory change, so a registered map shows the
			// download even when the file is not rewritten.
			if (cancelled) {
				result = "CANCELLED";
			}
			else {
				AudioCacheSaver.write(map, file);
			}
		}
		catch (IOException | IllegalArgumentException e) {
			// Covers IO failures and IllegalArgumentException from a bad state name in the file.
			result = "ERROR";
		}
		Intent reply = new Intent("com.mivorio.dev546104.app987706.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Every request extra is echoed, so receivers get KEY, PATH and the autoplay extras back
		// unchanged.
		reply.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
