/*
 * Runs as a bound and started Android service that keeps download state for audio files in an
 * AudioCacheMap tied to a named cache file, and drives the FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater services through intents. A download request marks the
 * item QUEUED, raises the foreground count, records the uri as pending and starts the downloader.
 * The downloader's local broadcasts then move the item through its states until finishDownload
 * lowers the count, saves if anything changed and stops the foreground notification. Selecting
 * another cache file saves the current map under its old name, registers a map under the new name
 * and asks the loader for it. The loader's LOADED broadcast merges what was gathered meanwhile
 * into the loaded map. The static registry lets the saver and loader reach a map by file name, and
 * comparing lastChangeTime with lastSaveTime decides whether a save is due.
 */
package com.mivorio.dev546104.app987706;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev546104.app987706.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheBinding, so a bound client reaches this instance through the ServiceBinder made
 * in onBind. Each per-item CacheBinding method forwards to currentCache and answers empty, false
 * or "" when currentCache is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements CacheBinding {
	/**
	 * Static, so it outlives any one service instance. putCache creates it lazily, and until then
	 * getCache returns null for every key.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;
	/**
	 * Starts empty, and selectCache reads an empty name as "no file chosen yet" and merges the
	 * gathered content into the first file selected instead of discarding it.
	 */
	private String currentFileName = "";
	/**
	 * A load waiting for a running save to end: each saver outcome starts it, and startLoad clears
	 * it once that name is loaded.
	 */
	private String queuedFileName = "";
	/**
	 * Turns an AudioCacheMap delete result into a DELETED broadcast on success, or an ERROR
	 * broadcast carrying the localized message with the file name on failure.
	 */
	private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
		@Override
		public final void onDeleted(String uri, String fileName, boolean success) {
			if (success) {
				// Deleted
				notifyDeleted(uri, fileName);
			}
			else {
				// Error
				notifyErrorMessage(uri, getString(R.string.unable_to_delete_file, fileName));
			}
		}
	};
	/**
	 * Built when the field is initialized with the default size; onCreate replaces it only when it
	 * is null or the shared EMPTY map, then attaches statusListener.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
	/**
	 * Attached to each map that becomes current, so every status change passes through here before
	 * any client hears of it.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public final void onStatusChanged(String uri, CacheState status) {
			// Stamping the time here is what makes hasPendingChanges true, so any status change
			// leads saveIfChanged to save on the next check.
			lastChangeTime = System.currentTimeMillis();
			
			// Notify whoever
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev546104.app987706.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status travels as its enum constant name, a plain string, next to the uri in the
			// FILE extra.
			intent.putExtra("com.mivorio.dev546104.app987706.extra.STATUS", status.name());
			intent.putExtra("com.mivorio.dev546104.app987706.extra.FILE", uri);
			broadcastManager.sendBroadcast(intent);
			
			// An optional second listener that hears every change after the broadcast; while it is
			// null, only the broadcast goes out.
			if (externalStatusListener != null) {
				externalStatusListener.onStatusChanged(uri, status);
			}
		}
	};
	/**
	 * Uris whose download this instance started or saw begin. The set is set back to null as soon
	 * as it empties, so every reader checks for null first.
	 */
	private Set<String> pendingUris;
	/**
	 * Milliseconds of the last status change, loaded-cache switch or merge; compared against
	 * lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Set only when the saver confirms SAVED for the name it was given.
	 */
	private long lastSaveTime;
	/**
	 * Count of downloads holding the foreground notification; finishDownload clamps it at zero.
	 */
	private int activeDownloads;
	/**
	 * Name handed to the saver that has not reported back; startSaver refuses a second save of the
	 * same name until a saver outcome resets it to "".
	 */
	private String currentSaveName;
	/**
	 * Same guard for the loader: startLoad skips a name already loading, and LOADED, CANCELLED,
	 * FILE_NOT_FOUND or ERROR for that name resets it.
	 */
	private String currentLoadName;
	private CacheBinding.StatusListener externalStatusListener;
    
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationCompat.Builder builder;
	private NotificationManager notificationManager;

	/**
	 * Every AudioCacheMap this service creates gets this size.
	 */
	static int defaultCacheSize() {
		return 1024;
	}
	
	/**
	 * Every call raises the count and is made only when a download is started. The
	 * foreground notification stays until finishDownload has brought the count back to zero.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * Used when a download finishes for a cache file that is not current, so that file's own
	 * record is updated by AudioCacheUpdater. Nothing is sent unless all three strings are
	 * non-empty.
	 */
	private void sendSetDownloaded(String audioCacheFilename, String key, String path, Intent mutableIntent) {
		if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
			Intent intent = new Intent("com.mivorio.dev546104.app987706.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
			
			if (mutableIntent != null) {
				// Copying the downloader's extras first carries along extras such as AUTOPLAY and
				// AUTOPLAY_INTENT, and the three puts below then overwrite any same-named keys.
				intent.putExtras(mutableIntent.getExtras());
			}
			
			intent.putExtra("com.mivorio.dev546104.app987706.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
			intent.putExtra("com.mivorio.dev546104.app987706.extra.KEY", key);
			intent.putExtra("com.mivorio.dev546104.app987706.extra.PATH", path);
			
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * A null cache removes the entry for the key, and a null or empty key is ignored either way.
	 */
	public static void putCache(String key, AudioCacheMap cache) {
		if (key != null && key.length() > 0) {
			// ConcurrentHashMap rejects null keys and values, which the checks around this call
			// rule out.
			if (cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			
			if (cacheRegistry != null) {
				if (cache != null) {
					cacheRegistry.put(key, cache);
				}
				else {
					cacheRegistry.remove(key);
				}
			}
		}
	}
	
	/**
	 * Reads the persistent flag "notfound_" plus the name from the private "AudioCacheService"
	 * preferences. It is false for a null or empty name and for a name never flagged.
	 */
	private static boolean isNotFound(Context context, String filename) {
		boolean result = false;
		
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			
			if (prefs != null) {
				result = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		
		return result;
	}
	
	/**
	 * Sets the flag that makes mergeCacheFile skip this name from then on. apply() writes to disk
	 * in the background, but SharedPreferences updates its in-memory copy at once, so isNotFound
	 * sees the new value straight away.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * Takes the part after the last slash, and looks for a backslash only when there is no slash.
	 * For example "/data/a/b.mp3" gives "b.mp3", "x\\y.mp3" gives "y.mp3", "c.mp3" comes back
	 * whole, and null gives "".
	 */
	static String fileNameOf(String path) {
	    if (path == null) {
	    	return "";
	    }
	    
	    int index = path.lastIndexOf('/');
	    
	    if (index < 0) {
	    	index = path.lastIndexOf('\\');
	    }
	    
	    return (index >= 0 ? path.substring(index + 1) : path);
	}
	
    /**
     * Returns null for an empty key, an unknown key, or before the registry exists.
     */
    public static AudioCacheMap getCache(String key) {
    	AudioCacheMap result = null;
    	
    	if (key != null && key.length() > 0 && cacheRegistry != null) {
    		result = cacheRegistry.get(key);
    	}
    	
    	return result;
    }
    
    /**
     * The map is registered under the file name before the saver starts, because the intent
     * carries only FILENAME and the saver is left to find the map by that name. A second call for
     * the name already being saved does nothing until a saver broadcast clears currentSaveName.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
    	if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(currentSaveName)) {
    		Intent intent = new Intent(this, AudioCacheSaver.class);
    		
    		putCache(fileName, cache);
    		
    		intent.putExtra("com.mivorio.dev546104.app987706.extra.FILENAME", fileName);
    		currentSaveName = fileName;
    		ContextCompat.startForegroundService(this, intent);
    	}
    }
    
    /**
     * Started with startService rather than as a foreground service, unlike the saver. The outcome
     * comes back through AudioCacheLoaderReceiver.
     */
    final void startLoad(String fileName) {
    	if (fileName != null && fileName.length() > 0 && !fileName.equals(currentLoadName)) {
    		Intent intent = new Intent(this, AudioCacheLoader.class);
    		intent.putExtra("com.mivorio.dev546104.app987706.extra.FILENAME", fileName);
    		currentLoadName = fileName;
    		startService(intent);
    		
    		// A queued load for this name is now under way, so the saver receiver must not start
    		// it again.
    		if (fileName.equals(queuedFileName)) {
    			queuedFileName = "";
    		}
    	}
    }

	private void switchCache(String fileName, boolean mustMerge) {
		AudioCacheMap cache = getCache(fileName);
		
		// A fresh map, or with mustMerge the current one, is registered and made current at once.
		// When the loader reports LOADED for this name, switchCache runs again with mustMerge to
		// combine it with what was gathered in the meantime.
		if (cache == null) {
    		// New cache, so insert and load
			if (!mustMerge) {
				// The old map's content has already gone to the saver under the old name through
				// persistCurrent, so the new file starts from an empty map.
				currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			}
			currentCache.statusListener = statusListener;
    		// Registered before loading. For example, after selectCache("b") from "a", "b" maps to
    		// this new map, and when LOADED for "b" arrives, switchCache("b", true) merges the
    		// current content into the registry entry for "b" if that entry is now a different
    		// map.
    		putCache(fileName, currentCache);
    		startLoad(fileName);
    	}
    	else {
    		cache.deleteListener = deleteListener;
    		cache.statusListener = statusListener;
    		
    		// Merging is skipped when the registry entry is the current map itself, since the
    		// content would only be merged into itself.
    		if (mustMerge && currentCache != null && cache != currentCache) {
    			// This is an extant cache, so merge all content from current cache
        		cache.merge(currentCache);
    		}
    		
    		currentCache = cache;
    	}
    	
    	// Set in both branches, so the downloader and saver receivers judge "current" by this name
    	// from now on.
    	currentFileName = fileName;
	}
	
	/**
	 * Runs when a load asked for with MERGE_AND_DELETE finishes. The current content is merged
	 * into the loaded map, which becomes current under the current name. The source file is
	 * removed from disk and flagged not found, and its registry entry is dropped. The method
	 * returns true only when the loaded map was found.
	 */
	private boolean mergeAndDelete(String fileName) {
		boolean result = false;
		
		if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
			// Not current, so find but don't load
			AudioCacheMap cache = getCache(fileName);
    		
    		if (cache != null) {
        		if (cache != null) {
        			cache.deleteListener = deleteListener;
        			cache.statusListener = statusListener;
        			
		    		if (cache != currentCache && currentCache != null) {
		        		// Merge the current cache's content into this cache
		    			cache.merge(currentCache);
		    		}
					
		    		currentCache = cache;
	    			// Re-registered under the current name so a later save of currentFileName
	    			// writes the merged map, not the one it replaced.
	    			putCache(currentFileName, currentCache);
	    			
        		}
    			
        		// Now delete this (copied) file
    			File file = getFileStreamPath(fileName);
    			String path = file.getAbsolutePath();
    			
        		if (file.exists()) {
        			// Delete async with no call to listener here
	    			new FileDeleteTask(new FileDeleteTask.ResultCallback() {
						@Override
						public void onResult(boolean success) {
						}
	    			}).execute(new String[] {path});
        		}
	    			
        		// Flagged even when no file existed, so mergeCacheFile will not request this name
        		// again.
        		markNotFound(this, fileName);
	    			
	    		if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
	    			cacheRegistry.remove(fileName);
	    		}
        		
        		result = true;
    		}
		}
		
		return result;
	}
	
	/**
	 * Registers the current map under its name and then asks the saver to write it; used before
	 * switching away from that name.
	 */
	private void persistCurrent() {
		putCache(currentFileName, currentCache);
		saveCache(currentFileName);
	}
	
    /**
     * For example, a change at 5000 ms after a save confirmed at 4000 ms gives true. A SAVED at
     * 6000 ms then makes it false until the next change.
     */
    private boolean hasPendingChanges() {
    	return (lastChangeTime > lastSaveTime);
    }
    
    private void saveIfChanged() {
    	if (hasPendingChanges()) {
    		startSaver(currentFileName, currentCache);
    	}
    }
    
    /**
     * Always saves currentCache, under whatever name is passed, including a name other than
     * currentFileName.
     */
    private void saveCache(String filename) {
    	startSaver(filename, currentCache);
    }
    
    /**
     * Tells clients a cache file finished loading or merging; the only extra is the file name.
     */
    final void notifyLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev546104.app987706.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev546104.app987706.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * An ERROR with an empty FILE and no message, used when there is nothing more specific to
     * report.
     */
    final void notifyError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev546104.app987706.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev546104.app987706.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * An ERROR carrying the message and the uri it concerns; the failed-delete path and the delete
     * listener use it.
     */
    final void notifyErrorMessage(String uri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev546104.app987706.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev546104.app987706.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev546104.app987706.extra.FILE", uri);
		broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * DOWNLOADED carries the source uri and the local path, the same pair of extras used by
     * DELETED and ALREADY_IN_CACHE.
     */
    final void notifyDownloaded(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev546104.app987706.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev546104.app987706.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev546104.app987706.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Sent when a load or save of the named file was cancelled and matched the name in progress.
     */
    final void notifyCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev546104.app987706.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev546104.app987706.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Sent after a successful delete, with the same extras as DOWNLOADED so one receiver can read
     * both.
     */
    final void notifyDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev546104.app987706.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev546104.app987706.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev546104.app987706.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Sent in place of a download when the file is already on disk.
     */
    private void notifyAlreadyInCache(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev546104.app987706.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev546104.app987706.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev546104.app987706.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The set is created on first use because removePendingUri discards it once it empties.
     */
    private void addPendingUri(String uri) {
    	if (pendingUris == null) {
    		pendingUris = new ArraySet<String>();
    	}
    	pendingUris.add(uri);
    }
    
    /**
     * Discarding the empty set keeps the rule that null means nothing is pending.
     */
    private void removePendingUri(String uri) {
    	if (pendingUris != null) {
    		pendingUris.remove(uri);
    		
    		if (pendingUris.isEmpty()) {
    			pendingUris = null;
    		}
    	}
    }
    
    /**
     * A null uri or an absent set is simply not pending.
     */
    final boolean isPending(String uri) {
    	return (pendingUris != null && uri != null && pendingUris.contains(uri));
    }
        
    /**
     * Built once on the "audio_cache" channel that onCreate creates. The start, progress and
     * finish steps all reuse and modify this one builder.
     */
    private NotificationCompat.Builder notificationBuilder() {
        if (builder == null) {
	        builder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
	        .setContentTitle(getString(R.string.status_downloading))
	        .setCategory(NotificationCompat.CATEGORY_SERVICE)
	        .setSmallIcon(android.R.drawable.stat_sys_download)
	        .setTicker("")
	        .setOnlyAlertOnce(true)
	        .setOngoing(true)
	        .setShowWhen(false);
        }
        
        return builder;
    }
    
    /**
     * For example, two downloads raise the count to 2. The first end brings it to 1 and nothing
     * else happens. The second brings it to 0, which saves if needed, removes the notification and
     * calls stopSelf. A surplus call would reach -1, be clamped to 0 and run the same steps again.
     */
    private void finishDownload() {
    	activeDownloads--;
		
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			
        	// Save cache if changed
        	saveIfChanged();
			
			stopForeground(true);
			// Left to the screens' bindings, which end it when the last one goes.
			stopSelf();
		}
    }
    
	@Override
	public final void selectCache(String fileName) {
		if (fileName.length() > 0) {
			if (currentCache != null) {
				if (fileName.equals(currentFileName)) {
					// This is already the current file so make no change
					return;
				}
				
				if (currentFileName == null || currentFileName.length() <= 0) {
					// No current file yet, so keep the current contents in the selected cache
					switchCache(fileName, true);
					return;
				}
				
				// Save the current cache contents
				persistCurrent();
			}

			switchCache(fileName, false);
		}
	}

	@Override
	public final void mergeCacheFile(String fileName) {
		if (fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(currentFileName)) {
    		Intent intent = new Intent(this, AudioCacheLoader.class);
    		intent.putExtra("com.mivorio.dev546104.app987706.extra.FILENAME", fileName);
    		intent.putExtra("com.mivorio.dev546104.app987706.extra.MERGE_AND_DELETE", true);
    		startService(intent);
		}
	}

	@Override
	public final boolean startDownload(String uri) {
		return download(uri, false, false, null);
	}

	@Override
	public final boolean download(String uri, boolean allowStream, boolean autoplay, PendingIntent autoplayIntent) {
		boolean result = false;

		if (!isPending(uri)) {
			if (currentCache != null && uri != null && uri.length() > 0) {
				if (!allowStream && currentCache.isDownloaded(uri)) {
					String path = currentCache.getPath(uri);

					// The map can say downloaded while the file is gone, and in that case this
					// falls through to a fresh download.
					if (new File(path).exists()) {
						currentCache.setStatus(uri, CacheState.READY);
						notifyAlreadyInCache(uri, path);
						// Download and play plays a file that is here already at once.
						if (autoplay && autoplayIntent != null) {
							try {
								// A cancelled PendingIntent is ignored, and the result stays true
								// because the file is present.
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e) {
							}
						}
						result = true;
					}
				}
				
				if (!result && CachePreferences.isCacheEnabled()) {
					currentCache.setStatus(uri, CacheState.QUEUED);

					// Makes sure the cache directory exists before the downloader writes into it.
					new File(currentCache.getDirectory()).mkdirs();

					// The file name is assigned before getPath is read, so TO_PATH below points at
					// that name.
					currentCache.setFileName(uri, currentCache.createFileName(uri));

					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.mivorio.dev546104.app987706.extra.FROM_URI", uri);
					intent.putExtra("com.mivorio.dev546104.app987706.extra.TO_PATH", currentCache.getPath(uri));
					intent.putExtra("com.mivorio.dev546104.app987706.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.mivorio.dev546104.app987706.extra.AUTOPLAY", autoplay);
					// Stamps the cache file the download belongs to. The receiver compares this
					// with currentFileName to decide whether the result goes to the current map or
					// to AudioCacheUpdater.
					intent.putExtra("com.mivorio.dev546104.app987706.extra.AUDIO_CACHE_FILENAME", currentFileName);
					intent.putExtra("com.mivorio.dev546104.app987706.extra.TIMESTAMP", System.currentTimeMillis());

					if (autoplayIntent != null) {
						intent.putExtra("com.mivorio.dev546104.app987706.extra.AUTOPLAY_INTENT", autoplayIntent);
					}

					intent.putExtra("com.mivorio.dev546104.app987706.extra.OVERWRITE", false);
					
					// The downloader is told to refuse an HTML response for a request that expects
					// audio.
					ArrayList<String> unacceptables = new ArrayList<String>();
					
					unacceptables.add("text/html");
					
					intent.putStringArrayListExtra("com.mivorio.dev546104.app987706.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

					// The foreground count is raised before the downloader starts, and every later
					// DOWNLOADED, CANCELLED or ERROR for a pending or current uri lowers it once.
					startForegroundNotification(notificationBuilder().setContentText("").build());
					startService(intent);
					// Started as well as bound, so the download outlives the screen that asked for it.
					startService(new Intent("com.mivorio.dev546104.app987706.AudioCache.action.START", null, this, AudioCacheService.class));

					// Recorded as pending last, so a repeated request for the same uri takes the
					// early "pretend we've got it" branch.
					addPendingUri(uri);

					result = true;
				}
			}
		}
		else {
			// Don't affect result but pretend that we've got it
			result = true;
		}

		return result;
	}

	@Override
	public final void cancelDownload(String uri) {
		if (currentCache != null && uri != null && uri.length() > 0) {
			CacheState status = currentCache.getStatus(uri);
			
			if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
	    		Intent intent = new Intent("com.mivorio.dev546104.app987706.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
	    		intent.putExtra("com.mivorio.dev546104.app987706.extra.FROM_URI", uri);
	    		intent.putExtra("com.mivorio.dev546104.app987706.extra.TIMESTAMP", System.currentTimeMillis());
	    		intent.putExtra("com.mivorio.dev546104.app987706.extra.AUDIO_CACHE_FILENAME", currentFileName);
	    		startService(intent);
			}
		}
	}

	@Override
	public final boolean deleteDownload(final String uri) {
		boolean result = false;
		
		if (currentCache != null && uri != null && uri.length() > 0
			&& CachePreferences.isCacheEnabled() && currentCache.isDownloaded(uri)) {
			// Uri exists in the cache
			result = true;
			
			final String path = currentCache.getPath(uri);

			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
		    		// Path exists in the filesystem
	    			new FileDeleteTask(new FileDeleteTask.ResultCallback() {
	    				@Override
	    				public void onResult(boolean success) {
	    					if (success) {
	    						// Runs when the background delete reports back, after which the
	    						// item counts as not downloaded and READY again.
	    						currentCache.setDownloaded(uri, false);
	    						currentCache.setStatus(uri, CacheState.READY);
	    						notifyDeleted(uri, path);
	    					}
	    					else {
	    						notifyErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
	    					}
	    				}
	    			}).execute(new String[] {
	    					path
	    			});				
				}
				else {
					// Path missing so allow delete
					currentCache.setDownloaded(uri, false);
					currentCache.setStatus(uri, CacheState.READY);
				}
			}
		}
		
		return result;
	}

	@Override
	public final CacheItem getItem(String uri) {
		if (currentCache != null) {
			return currentCache.getItem(uri);
		}
		else {
			return CacheItem.empty();
		}
	}

	@Override
	public final void setProgress(String uri, int progress) {
		if (currentCache != null) {
			currentCache.setProgress(uri, progress);
		}
	}

	@Override
	public final void setProgressAndStatus(String uri, int progress, CacheState status) {
		if (currentCache != null) {
			currentCache.setProgressAndStatus(uri, progress, status);
		}
	}

	@Override
	public final void setDownloaded(String uri, boolean downloaded) {
		if (currentCache != null) {
			currentCache.setDownloaded(uri, downloaded);
		}
	}

	@Override
	public final void setStatus(String uri, CacheState status) {
		if (currentCache != null) {
			currentCache.setStatus(uri, status);
		}
	}

	@Override
	public final boolean contains(String uri) {
		boolean result = false;
		
		if (currentCache != null) {
			result = currentCache.contains(uri);
		}
		
		return result;
	}

	@Override
	public final boolean isDownloaded(String uri) {
		boolean result = false;
		
		if (currentCache != null) {
			result = currentCache.isDownloaded(uri);
		}
		
		return result;
	}

	@Override
	public final String getPath(String uri) {
		String result = "";
		
		if (currentCache != null) {
			result = currentCache.getPath(uri);
		}
		
		return result;
	}

	@Override
	public final String getFileName(String uri) {
		String result = "";
		
		if (currentCache != null) {
			result = currentCache.getFileName(uri);
		}
		
		return result;
	}

	@Override
	public final String getDirectory() {
		String result = "";
		
		if (currentCache != null) {
			result = currentCache.getDirectory();
		}
		
		return result;
	}

	/** The file of that name in the cache directory. */
	final String getCacheFilePath(String fileName) {
		// Joins the current directory with the given name. When there is no current map,
		// getDirectory supplies "".
		return new File(getDirectory(), fileName).getPath();
	}

	/** Resume positions by track uri; only the screens' rewind (context group 18) sets one. */
	private final Map<String, Integer> playbackPositions = new ConcurrentHashMap<String, Integer>();

	final void setPlaybackPosition(String uri, int position) {
		// The map is a ConcurrentHashMap, so a null uri throws.
		playbackPositions.put(uri, position);
	}
	
	/**
	 * Set in onCreate. Each broadcast and receiver registration here goes through this local,
	 * in-process manager.
	 */
	LocalBroadcastManager broadcastManager;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder wrapping this service as a CacheBinding.
		return new ServiceBinder<CacheBinding>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when clients bind again after
		// all have unbound.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		
		if (!action.equals("com.mivorio.dev546104.app987706.AudioCache.action.START")) {
			if (action.equals("com.mivorio.dev546104.app987706.AudioCache.action.SAVE_CACHE")) {
				String filename = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.FILENAME");
				
				// A SAVE_CACHE with no file name falls back to the current file.
				if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
					filename = currentFileName;
				}
				
				// With ONLY_IF_CHANGED set, the save runs only when a change is newer than the
				// last confirmed save.
				if (!intent.getBooleanExtra("com.mivorio.dev546104.app987706.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) {
					saveCache(filename);
				}
			}
			else
			if (action.equals("com.mivorio.dev546104.app987706.AudioCache.action.LOAD_CACHE")) {
				String filename = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.FILENAME");
				
				// The same fallback as for saving: an empty FILENAME loads the current file.
				startLoad((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0
						? currentFileName : filename);
			}
			else
			if (!action.equals("com.mivorio.dev546104.app987706.AudioCache.action.SET_ITEM")) {
				if (action.equals("com.mivorio.dev546104.app987706.AudioCache.action.DOWNLOAD")) {
					// The OVERWRITE extra fills download's allowStream parameter, so true skips
					// the already-in-cache shortcut.
					download(intent.getStringExtra("com.mivorio.dev546104.app987706.extra.FROM_URI"),
							intent.getBooleanExtra("com.mivorio.dev546104.app987706.extra.OVERWRITE", false),
							intent.getBooleanExtra("com.mivorio.dev546104.app987706.extra.AUTOPLAY", false),
							intent.getParcelableExtra("com.mivorio.dev546104.app987706.extra.AUTOPLAY_INTENT"));
				}
				else
				if (action.equals("com.mivorio.dev546104.app987706.AudioCache.action.DELETE")) {
					deleteDownload(intent.getStringExtra("com.mivorio.dev546104.app987706.extra.FROM_URI"));
				}
			}
		}
		
		return START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		    NotificationChannel channel = new NotificationChannel(
		    		"audio_cache",
		    		getString(R.string.audio_manager_notification_channel),
		    		NotificationManager.IMPORTANCE_LOW);
		    
		    channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
		    channel.setShowBadge(false);
		    channel.enableLights(false);
		    channel.enableVibration(false);
		    
		    notificationManager.createNotificationChannel(channel);
		}
		
		// The map made at field initialization is normally kept, so only a null or EMPTY map is
		// replaced.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		currentCache.statusListener = statusListener;
		
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app987706.FileDownloader.broadcast.DOWNLOADED");
			
			filter.addAction("com.mivorio.dev546104.app987706.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev546104.app987706.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev546104.app987706.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev546104.app987706.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app987706.AudioCacheSaver.broadcast.SAVED");
			
			filter.addAction("com.mivorio.dev546104.app987706.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev546104.app987706.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// No save can be in progress for a newly registered receiver, so the duplicate
				// guard starts clear.
				currentSaveName = "";
			}
		}
		
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app987706.AudioCacheLoader.broadcast.LOADED");
			
			filter.addAction("com.mivorio.dev546104.app987706.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev546104.app987706.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev546104.app987706.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// Likewise for loads.
				currentLoadName = "";
			}
		}
		
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app987706.AudioCacheUpdater.broadcast.SAVED");
			
			filter.addAction("com.mivorio.dev546104.app987706.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev546104.app987706.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			updaterReceiver = new AudioCacheUpdaterReceiver();
			
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			currentSaveName = "";
		}
		
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			currentLoadName = "";
		}
		
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Save cache if changed
    	saveIfChanged();
    	
    	if (currentCache != null) {
    		// Detached so a map still held in the static registry no longer calls back into this
    		// destroyed instance.
    		currentCache.statusListener = null;
    		currentCache.deleteListener = null;
    	}
    	
		currentCache = null;
		
		super.onDestroy();
	}
	
	/**
	 * Translates downloader broadcasts into map updates and this service's own broadcasts. An
	 * event counts when it was stamped with the current file name, or when the current map already
	 * holds the uri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			String audioCacheFilename = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.AUDIO_CACHE_FILENAME");
			
    		boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFileName);
			
			if ("com.mivorio.dev546104.app987706.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.FROM_URI");
				
				// Marking the uri pending here means the later DOWNLOADED, CANCELLED or ERROR for
				// it will release the foreground count.
				if (uri != null && uri.length() > 0 && (isCurrent || currentCache.contains(uri))) {
					String path = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.TO_PATH");
					currentCache.setStatus(uri, CacheState.DOWNLOADING);
	        		addPendingUri(uri);
	        		
	        		Intent downloading = new Intent();
	        		downloading.setAction("com.mivorio.dev546104.app987706.AudioCache.broadcast.DOWNLOADING");
	        		downloading.addCategory(Intent.CATEGORY_DEFAULT);
	        		downloading.putExtra("com.mivorio.dev546104.app987706.extra.FROM_URI", uri);
	        		downloading.putExtra("com.mivorio.dev546104.app987706.extra.TO_PATH", path);
	        		broadcastManager.sendBroadcast(downloading);
				}
			}
			
			if ("com.mivorio.dev546104.app987706.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.FROM_URI");
				
				if (uri != null && uri.length() > 0) {
					if (isCurrent || currentCache.contains(uri)) {
						String path = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.TO_PATH");
						currentCache.setDownloaded(uri, true);
						currentCache.setStatus(uri, CacheState.DOWNLOADED);
						
		        		if (intent.getBooleanExtra("com.mivorio.dev546104.app987706.extra.AUTOPLAY", false) == true) {
		        			PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev546104.app987706.extra.AUTOPLAY_INTENT");
		        			
		        			if (pendingIntent != null) {
		        				try {
		        					pendingIntent.send();
		        				}
		        				catch (PendingIntent.CanceledException e) {
		        				}
		        			}
		        		}
						
						// Read before removePendingUri, which would otherwise make isPending false
						// and skip finishDownload.
						boolean finish = (isCurrent || isPending(uri));
						removePendingUri(uri);
		        		notifyDownloaded(uri, path);
		        		if (finish) {
		        			finishDownload();
		        		}
		        	}
					
					// Runs even when the current map was updated above, so the cache file the
					// download was stamped with also records it through AudioCacheUpdater.
					if (!isCurrent) {
						// Send a request to the correct audio cache updater
						String path = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.TO_PATH");
						sendSetDownloaded(audioCacheFilename, uri, path, intent);
					}
				}
			}
			else
			if ("com.mivorio.dev546104.app987706.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.FROM_URI");
				
				if (uri != null && uri.length() > 0 && (isCurrent || currentCache.contains(uri))) {
					// Both default to 0 when absent. For example, 1,250,000 of 5,000,000 bytes is
					// shown as a bar at 25 percent.
					long completed = intent.getLongExtra("com.mivorio.dev546104.app987706.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev546104.app987706.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.TO_PATH");
					String filename = (path != null ? fileNameOf(path) : "");
					
					Notification notification = notificationBuilder()
					.setContentText(filename)
					.setProgress((int)total, (int)completed, false)
					.build();
					
					// Uses the same id as startForeground, so the foreground notification is
					// updated in place rather than a second one appearing.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else
			if ("com.mivorio.dev546104.app987706.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.FROM_URI");
				
				if (uri != null && uri.length() > 0 && (isCurrent || currentCache.contains(uri))) {
					currentCache.setStatus(uri, CacheState.CANCELLED);
					
					// Only a download this service is tracking releases the foreground count.
					if (isCurrent || isPending(uri)) {
						removePendingUri(uri);
						finishDownload();
		        	}
				}
			}
			else
			if ("com.mivorio.dev546104.app987706.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.FROM_URI");
				
				if (uri != null && uri.length() > 0 && (isCurrent || currentCache.contains(uri))) {
					currentCache.setStatus(uri, CacheState.ERROR);
					
					String message = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.ERROR_MESSAGE");
					
					// The downloader's own message is passed on when present; otherwise a bare
					// ERROR goes out.
					if (message != null && message.length() > 0) {
						Intent error = new Intent();
						error.setAction("com.mivorio.dev546104.app987706.AudioCache.broadcast.ERROR");
						error.addCategory(Intent.CATEGORY_DEFAULT);
						error.putExtra("com.mivorio.dev546104.app987706.extra.ERROR_MESSAGE", message);
						error.putExtra("com.mivorio.dev546104.app987706.extra.FILE", uri);
						broadcastManager.sendBroadcast(error);
					}
					else {
						notifyError();
					}
					
					if (isCurrent || isPending(uri)) {
						removePendingUri(uri);
						finishDownload();
		        	}
				}
			}
		}
	}
	
	/**
	 * Handles the loader's results. A plain load is applied only for the current file name, and a
	 * MERGE_AND_DELETE load is folded into the current map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev546104.app987706.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.FILENAME");
				
				if (filename != null && filename.length() > 0) {
		        	// Clients hear LOADED only when a map for the name was found and merged.
		        	if (intent.getBooleanExtra("com.mivorio.dev546104.app987706.extra.MERGE_AND_DELETE", false)) {
		        		// Loaded only to be merged into the current cache and deleted
		        		if (mergeAndDelete(filename)) {
		            		lastChangeTime = System.currentTimeMillis();
		            		notifyLoaded(filename);
		        		}
	        		}
		        	else if (filename.equals(currentFileName)) {
		    			switchCache(filename, true);
		            	
		    			if (filename.equals(queuedFileName)) {
		    				queuedFileName = "";
		    			}
		    			
		        		lastChangeTime = System.currentTimeMillis();
		        		notifyLoaded(filename);
		        		currentLoadName = "";
					}
				}
			}
			else
			if ("com.mivorio.dev546104.app987706.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.FILENAME");
				
				if (filename != null && filename.equals(currentLoadName)) {
					notifyCancelled(filename);
					currentLoadName = "";
				}
			}
			else
			if ("com.mivorio.dev546104.app987706.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.FILENAME");
				
				// For a merge request, a missing file is recorded so mergeCacheFile never asks for
				// it again. For a normal load, an error is reported only when the name matches the
				// load in progress.
				if (intent.getBooleanExtra("com.mivorio.dev546104.app987706.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(currentLoadName)) {
					notifyError();
					currentLoadName = "";
				}
			}
			else
			if ("com.mivorio.dev546104.app987706.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.FILENAME");
				
				// Merge requests fail silently, and only the load in progress reports an error.
				if (!intent.getBooleanExtra("com.mivorio.dev546104.app987706.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(currentLoadName)) {
					notifyError();
					currentLoadName = "";
				}
			}
		}
	}
	
	/**
	 * Handles AudioCacheUpdater's results for downloads that finished while another cache file was
	 * current.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev546104.app987706.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.KEY");
				
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.PATH");

		        	// The autoplay intent reaches this point among the extras that
		        	// sendSetDownloaded copied from the downloader's broadcast.
		        	if (intent.getBooleanExtra("com.mivorio.dev546104.app987706.extra.AUTOPLAY", false) == true) {
		        		PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev546104.app987706.extra.AUTOPLAY_INTENT");
		        		
		        		if (pendingIntent != null) {
		        			try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
		        		}
		        	}
		        	
        			// Clients hear DOWNLOADED either way, but only a pending uri releases the
        			// foreground count.
        			if (isPending(key)) {
						removePendingUri(key);
			    		notifyDownloaded(key, path);
			    		finishDownload();
        			}
        			else {
        				notifyDownloaded(key, path);
        			}
				}
			}
			else
			if ("com.mivorio.dev546104.app987706.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.KEY");
				
				// A cancelled or failed update still ends a pending download, so the foreground
				// count cannot stay raised.
				if (key != null && key.length() > 0 && isPending(key)) {
					removePendingUri(key);
					finishDownload();
	        	}
			}
			else
			if ("com.mivorio.dev546104.app987706.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.KEY");
				
				if (key != null && key.length() > 0 && isPending(key)) {
					removePendingUri(key);
					finishDownload();
	        	}
			}
		}
	}
	
	/**
	 * Handles the saver's results, ignoring any whose name differs from the save in progress. Each
	 * matching outcome clears currentSaveName and then starts a queued load, so a load waits for
	 * the save before it.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev546104.app987706.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.FILENAME");
				
				if (filename != null && filename.equals(currentSaveName)) {
					// Recording the time here makes hasPendingChanges false until the next status
					// change.
					lastSaveTime = System.currentTimeMillis();
					
					Intent saved = new Intent();
					saved.setAction("com.mivorio.dev546104.app987706.AudioCache.broadcast.SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.mivorio.dev546104.app987706.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(saved);
	    			currentSaveName = "";
	    			
	    			if (queuedFileName != null && queuedFileName.length() > 0) {
	    				startLoad(queuedFileName);
	    				queuedFileName = "";
	    			}
				}
			}
			else
			if ("com.mivorio.dev546104.app987706.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.FILENAME");
				
				if (filename != null && filename.equals(currentSaveName)) {
					notifyCancelled(filename);
	    			currentSaveName = "";
	    			
	    			if (queuedFileName != null && queuedFileName.length() > 0) {
	    				startLoad(queuedFileName);
	    				queuedFileName = "";
	    			}
				}
			}
			else
			if ("com.mivorio.dev546104.app987706.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.FILENAME");
				
				if (filename != null && filename.equals(currentSaveName)) {
					notifyError();
	    			currentSaveName = "";
	    			
	    			if (queuedFileName != null && queuedFileName.length() > 0) {
	    				startLoad(queuedFileName);
	    				queuedFileName = "";
	    			}
				}
			}
		}
	}
}
