/*
 * Handles a failed track info read by telling the user, without touching what the owner shows.
 */
package com.mivorio.dev546104.app987706;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. The owner's track info fields are left unchanged.
 */
final class NoTrackInfoRunnable implements Runnable 
{
	final Audio546046 owner;
	
	NoTrackInfoRunnable(Audio546046 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run() 
	{
		owner.removeDialog(3);
        // The owner serves as the Context for the toast.
        Toast.makeText
        (
        	owner, 
        	R.string.unable_to_get_track_info, 
        	Toast.LENGTH_LONG
        ).show(); 
	}
	
}
