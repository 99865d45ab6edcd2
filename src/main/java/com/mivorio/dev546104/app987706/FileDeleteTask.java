/*
 * Deletes each given path on a background thread and hands the combined result to the callback on
 * the main thread.
 */
package com.mivorio.dev546104.app987706;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files in the background and reports on the main thread whether none is left.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	private final ResultCallback callback;

	FileDeleteTask(ResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// A path that is already gone counts as deleted, and &= keeps going past a failure so
			// every path is tried; no paths gives true.
			success &= (file.delete() || !file.exists());
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onResult(success);
	}

	interface ResultCallback {
		void onResult(boolean success);
	}
}
