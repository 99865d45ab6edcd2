/*
 * IntentService that serializes a registered AudioCacheMap into the same-named file in the app's
 * private files and reports the outcome by local broadcast. It runs in the foreground from
 * onCreate. The static startForeground and write are shared with AudioCacheUpdater. One line per
 * entry holds the uri, state name, cached flag and file name, separated by tabs.
 */
package com.mivorio.dev546104.app987706;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file and
 * broadcasts SAVED, CANCELLED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Kept apart from AudioCacheUpdater's id.
	 */
	private static final int NOTIFICATION_ID = 546105;
	/**
	 * Set by onDestroy and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** Uses the "audio_cache" channel that AudioCacheService creates. */
	static void startForeground(Service service, int id) {
		// The notification carries only the download icon, with no title or text.
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build());
	}

	/** The format AudioCacheLoader.read reads. */
	static void write(AudioCacheMap map, File file) throws IOException {
		StringBuilder text = new StringBuilder();
		// The text is built under the map's lock, so no entry changes mid-snapshot, and the lock
		// is released before any disk IO.
		synchronized (map) {
			for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
				CacheItem item = entry.getValue();
				// Uris and file names must contain no tab or newline, since they are written
				// unescaped. An example line is "uri\tDOWNLOADED\ttrue\tname".
				text.append(entry.getKey()).append('\t').append(item.state.name()).append('\t')
						.append(item.cached).append('\t').append(item.fileName).append('\n');
			}
		}
		// Opening the stream replaces the file's previous contents.
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(text.toString().getBytes("UTF-8"));
		}
		finally {
			out.close();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Goes to the foreground as soon as the service is created, before any intent is handled.
		startForeground(this, NOTIFICATION_ID);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		String result = "SAVED";
		// A name with no registered map is reported as ERROR, and nothing is written.
		if (map == null) {
			result = "ERROR";
		}
		else if (cancelled) {
			// A cancel seen before writing leaves the file untouched.
			result = "CANCELLED";
		}
		else {
			try {
				// The file shares the map's registration name.
				write(map, getFileStreamPath(fileName));
			}
			catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent reply = new Intent("com.mivorio.dev546104.app987706.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.mivorio.dev546104.app987706.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
