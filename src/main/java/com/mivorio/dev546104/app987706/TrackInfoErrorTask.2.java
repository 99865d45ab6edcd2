package com.mivorio.dev546104.app987706;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	private final Audio546051 audio;

	TrackInfoErrorTask(Audio546051 theAudio)
	{
		audio = theAudio;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed and a long toast is shown in place of the info dialog.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
