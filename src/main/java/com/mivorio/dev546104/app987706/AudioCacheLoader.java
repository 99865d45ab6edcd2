/*
 * IntentService that parses a saved cache index from the app's private files into an
 * AudioCacheMap, registers it under the file name and answers with a local broadcast. The worker
 * handles one intent at a time. AudioCacheUpdater also calls read directly. Cancellation is a flag
 * set in onDestroy and checked only after parsing, so a fully read map is then dropped rather than
 * registered.
 */
package com.mivorio.dev546104.app987706;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev546104.app987706.CacheItem.CacheState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a cache file written by AudioCacheSaver, registers the map with AudioCacheService.putCache
 * under the file's name and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME
 * and MERGE_AND_DELETE echoed back.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Written by onDestroy and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/** One line an entry: uri, state, downloaded and file name, separated by tabs. */
	static AudioCacheMap read(File file) throws IOException {
		// The map has the default capacity and no delete listener, so it reports nothing when
		// entries are evicted while lines are added.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// The -1 limit keeps trailing empty fields, so "u\tNONE\tfalse\t" still gives four
				// fields with an empty file name.
				String[] fields = line.split("\t", -1);
				if (fields.length != 4) {
					// One malformed line aborts the whole read, and onHandleIntent reports it as
					// ERROR.
					throw new IOException("Bad cache line: " + line);
				}
				// item adds a missing entry, so a repeated uri overwrites the earlier line's
				// values.
				CacheItem item = map.item(fields[0]);
				// An unknown state name makes valueOf throw IllegalArgumentException, which
				// onHandleIntent also maps to ERROR.
				item.state = CacheState.valueOf(fields[1]);
				// Anything other than "true" (case ignored) reads as false.
				item.cached = Boolean.parseBoolean(fields[2]);
				item.fileName = fields[3];
			}
		}
		finally {
			reader.close();
		}
		return map;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.FILENAME");
		// The name is resolved inside the app's private files directory.
		File file = getFileStreamPath(fileName);
		String result = "LOADED";
		if (!file.exists()) {
			result = "FILE_NOT_FOUND";
		}
		else {
			try {
				AudioCacheMap map = read(file);
				if (cancelled) {
					result = "CANCELLED";
				}
				else {
					// Only a complete, uncancelled map is registered, and a previous map under the
					// same name is replaced.
					AudioCacheService.putCache(fileName, map);
				}
			}
			catch (IOException | IllegalArgumentException e) {
				result = "ERROR";
			}
		}
		// The result word becomes the action suffix, for example ".broadcast.LOADED" or
		// ".broadcast.ERROR".
		Intent reply = new Intent("com.mivorio.dev546104.app987706.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.mivorio.dev546104.app987706.extra.FILENAME", fileName);
		// MERGE_AND_DELETE is only echoed back, defaulting to false, and the receiver decides what
		// to do with it.
		reply.putExtra("com.mivorio.dev546104.app987706.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.mivorio.dev546104.app987706.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
