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
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Audio545850TrackInfoFailure(Audio545850 owner) {
        this.owner = owner;
    }
}
