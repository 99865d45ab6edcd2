/*
 * Handles a failed track info lookup in Audio546042 by closing dialog 3 and showing a long toast
 * that track info is unavailable.
 */
package com.mivorio.dev546104.app987706;

import android.widget.Toast;

final class Audio546042TrackInfoFailure implements Runnable {
    final Audio546042 owner;

    Audio546042TrackInfoFailure(Audio546042 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first so it does not stay behind the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
