/*
 * Runnable that closes dialog 3 on the held activity, then shows a long toast saying track info
 * could not be got.
 */
package com.mivorio.dev546104.app987706;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Activity	activity;

	TrackInfoErrorTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
		               Toast.LENGTH_LONG).show();
	}
}
