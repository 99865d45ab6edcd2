package com.mivorio.dev546104.app987706;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio546043	activity;

	TrackInfoErrorTask(Audio546043 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
		               Toast.LENGTH_LONG).show();
	}
}
