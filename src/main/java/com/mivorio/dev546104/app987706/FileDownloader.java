/*
 * Downloads one file per queued intent to a given path or directory and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR through LocalBroadcastManager, with the request's
 * extras copied in. onHandleIntent runs on the worker thread, records currentUri and
 * lastTimestamp, and calls downloadFile, which holds a Wi-Fi lock around DownloadUtils.download
 * with a fresh ProgressTracker. CANCEL intents are handled in onStartCommand on the main thread,
 * outside the queue, and set the volatile flags the worker reads. onCreate must run first, since
 * every broadcast uses broadcastManager.
 */
package com.mivorio.dev546104.app987706;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * URI of the request being handled; written by the worker thread and compared in
	 * onStartCommand on the main thread.
	 */
	private volatile String currentUri;
	private volatile boolean cancelRequested;
	/**
	 * TIMESTAMP extra of the current request, 0 when absent, used to ignore older CANCEL intents.
	 */
	private volatile long lastTimestamp;
	/**
	 * Replaced for each download; a CANCEL reaches the running download through this tracker's
	 * cancelled flag.
	 */
	ProgressTracker progressListener;
	LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file, or null for a null URI or path or after an IOException has been
	 * broadcast as ERROR. When toPath is a directory, the name is guessed from the URI, so a URI
	 * ending in /a.zip gives toPath/a.zip.
	 */
	private File downloadFile(String uriString,
									String toPath,
									String acceptHeader,
									Collection<String> unacceptableMimeTypes,
									boolean overwriteExisting,
									Intent originalIntent) {
		if (uriString != null && toPath != null) {
			File targetFile = new File(toPath);
			if (targetFile.isDirectory()) {
				String filename = URLUtil.guessFileName(uriString, null, null);
				if (filename != null) {
					targetFile = new File(targetFile, filename);
				}
				else {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
			}
			// An existing file counts as done: no DOWNLOADING or PROGRESS is sent, and the caller
			// reports it as downloaded unless a cancel arrived.
			if (!overwriteExisting && targetFile.exists()) {
				return targetFile;
			}
			WifiManager wm = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
			WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			try {
				try {
					if (wifiLock != null) {
						// Without reference counting, the single release in the finally block
						// frees the lock fully.
						wifiLock.setReferenceCounted(false);
						try {
							wifiLock.acquire();
						} catch (UnsupportedOperationException e) {
							// A failed acquire is only logged; the download continues without the
							// lock.
							e.printStackTrace();
						}
					}
					String localFilePath = targetFile.getAbsolutePath();
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.mivorio.dev546104.app987706.FileDownloader.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (originalIntent != null) {
						// Extras go in first so FROM_URI and TO_PATH below override any same keys
						// from the request.
						downloadingIntent.putExtras(originalIntent.getExtras());
					}
					downloadingIntent.putExtra("com.mivorio.dev546104.app987706.extra.FROM_URI", uriString);
					downloadingIntent.putExtra("com.mivorio.dev546104.app987706.extra.TO_PATH", localFilePath);
					broadcastManager.sendBroadcast(downloadingIntent);
					// Assigned before the download starts so a CANCEL arriving during it can flag
					// this tracker.
					progressListener = new ProgressTracker(uriString, new Intent(originalIntent));
					// Blocks until the transfer ends; the tracker's onProgress returns true once
					// cancelled.
					DownloadUtils.download(uriString,
											targetFile,
											acceptHeader,
											unacceptableMimeTypes,
											progressListener);
					return targetFile;
				}
				catch (IOException e) {
					e.printStackTrace();
					broadcastError(uriString, e.getMessage(), originalIntent);
				}
			}
			finally {
				// The isHeld check covers the case where acquire threw.
				if (wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}
		return null;
	}

	private void broadcastCancelled(String uriString, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev546104.app987706.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev546104.app987706.extra.FROM_URI", uriString);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String uriString, String message, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev546104.app987706.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev546104.app987706.extra.FROM_URI", uriString);
		intent.putExtra("com.mivorio.dev546104.app987706.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here, before any intent is handled, because every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags any running download as cancelled while the service shuts down.
		cancelRequested = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev546104.app987706.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.FROM_URI");
				long timestamp = intent.getLongExtra("com.mivorio.dev546104.app987706.extra.TIMESTAMP", 0);
				// With lastTimestamp 200, a cancel stamped 150 is ignored, while one stamped 250
				// or 0 is accepted.
				boolean okToCancel = true;

				// a cancel request older than the current download does not apply to it
				if (timestamp != 0 && lastTimestamp != 0 && timestamp < lastTimestamp) {
					okToCancel = false;
				}
				// no URI cancels whatever is running; otherwise it must match the current download
				if ((fromUri == null || fromUri.length() > 0 && fromUri.equals(currentUri)) && okToCancel) {
					// An empty FROM_URI matches nothing. After a download ends, currentUri keeps
					// its URI, so a later matching CANCEL just sets this flag until the next
					// request resets it.
					cancelRequested = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					// onHandleIntent broadcasts CANCELLED once downloadFile returns with
					// cancelRequested set; the downloads queued behind it still run.
				}
				// CANCEL is never queued for onHandleIntent.
				return START_NOT_STICKY;
			}
		}
		// Any other intent is queued by IntentService for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String uriString, toPath, acceptHeader;
		ArrayList<String> unacceptableMIMETypes;
		boolean overwriteExisting;
		// Reset per request so a cancel aimed at an earlier download does not carry over.
		cancelRequested = false;
		currentUri = uriString = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.FROM_URI");
		lastTimestamp = intent.getLongExtra("com.mivorio.dev546104.app987706.extra.TIMESTAMP", 0);
		toPath = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.TO_PATH");
		acceptHeader = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.ACCEPT_HEADER");
		unacceptableMIMETypes = intent.getStringArrayListExtra("com.mivorio.dev546104.app987706.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwriting is the default when the extra is absent.
		overwriteExisting = intent.getBooleanExtra("com.mivorio.dev546104.app987706.extra.OVERWRITE", true);
		if (currentUri != null && toPath != null) {
			File downloadedFile = downloadFile(uriString, toPath, acceptHeader, unacceptableMIMETypes, overwriteExisting, intent);
			// Checked before the result, so CANCELLED is sent even when a file was returned or
			// ERROR was already broadcast.
			if (cancelRequested) {
				broadcastCancelled(currentUri, intent);
			}
			else if (downloadedFile != null) {
				String localFilePath = downloadedFile.getAbsolutePath();
				Intent downloadedIntent = new Intent();
				downloadedIntent.setAction("com.mivorio.dev546104.app987706.FileDownloader.broadcast.DOWNLOADED");
				downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					downloadedIntent.putExtras(intent.getExtras());
				}
				downloadedIntent.putExtra("com.mivorio.dev546104.app987706.extra.FROM_URI", currentUri);
				// TO_PATH now holds the resolved absolute file path, which differs from the
				// request when a directory was given.
				downloadedIntent.putExtra("com.mivorio.dev546104.app987706.extra.TO_PATH", localFilePath);
				broadcastManager.sendBroadcast(downloadedIntent);
			}
		}
		else {
			broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	/**
	 * Given to DownloadUtils for one download; turns progress callbacks into PROGRESS broadcasts
	 * and reports cancellation through onProgress's return value.
	 */
	final class ProgressTracker implements DownloadUtils.ProgressListener
	{
		private String fromUri;
		private Intent requestIntent;
		volatile boolean cancelled;
		/**
		 * Stays 0 until setTotalBytes is called, and is sent as TOTAL_BYTES either way.
		 */
		private long totalBytes;

		ProgressTracker(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.requestIntent = originalIntent;
		}

		@Override
		public final void setTotalBytes(long bytes) {
			totalBytes = bytes;
		}

		@Override
		public final int getChunkSize() {
			// With 100,000,000 total bytes, 5% gives 5,000,000; with 10,000,000 it gives 500,000,
			// so the 2 MiB floor of 2,097,152 applies, as it does when the total is 0.
			final int MIN_CHUNK_SIZE = 2097152;
			return Math.max((int)(totalBytes * 0.05), MIN_CHUNK_SIZE);
		}

		@Override
		public final boolean onProgress(long numberOfBytesCompleted) {
			// Once cancelled, no more PROGRESS broadcasts are sent.
			if (!cancelled) {
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev546104.app987706.FileDownloader.broadcast.PROGRESS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (requestIntent != null) {
					intent.putExtras(requestIntent.getExtras());
				}
				intent.putExtra("com.mivorio.dev546104.app987706.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev546104.app987706.extra.PROGRESS_BYTES", numberOfBytesCompleted);
				intent.putExtra("com.mivorio.dev546104.app987706.extra.TOTAL_BYTES", totalBytes);
				FileDownloader.this.broadcastManager.sendBroadcast(intent);
			}
			return cancelled;
		}
	}
}
