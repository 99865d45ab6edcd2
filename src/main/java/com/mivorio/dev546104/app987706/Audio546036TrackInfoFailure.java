/*
 * Handles a failed track-info lookup by removing dialog 3 and showing a long toast with the
 * unable-to-get-track-info message.
 */
package com.mivorio.dev546104.app987706;

import android.widget.Toast;

final class Audio546036TrackInfoFailure implements Runnable
{
	final Audio546036 owner;
	
	Audio546036TrackInfoFailure(Audio546036 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
