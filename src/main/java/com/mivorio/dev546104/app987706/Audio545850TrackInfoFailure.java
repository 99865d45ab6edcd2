/*
 * Handles a failed track info lookup by closing dialog 3 and showing a long toast saying track
 * info is unavailable.
 */
package com.mivorio.dev546104.app987706;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info is unavailable.
 */
final class Audio545850TrackInfoFailure implements Runnable {
    final Audio545850 owner;

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio545850TrackInfoFailure(Audio545850 owner) {
        this.owner = owner;
    }
}
