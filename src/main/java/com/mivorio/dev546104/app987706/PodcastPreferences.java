/*
 * Supplies the player type to its callers; the context argument is not read.
 */
package com.mivorio.dev546104.app987706;

import android.content.Context;

/** Stand-in: there is no player setting, so the player type is always STREAM. */
class PodcastPreferences {
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
