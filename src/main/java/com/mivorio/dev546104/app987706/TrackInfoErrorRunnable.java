/*
 * Dismisses the track info progress dialog and shows a long toast saying that track info could not
 * be retrieved.
 */
package com.mivorio.dev546104.app987706;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio546048 audio;

    TrackInfoErrorRunnable(Audio546048 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        // track info progress dialog
        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
