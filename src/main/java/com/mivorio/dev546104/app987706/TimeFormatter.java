/*
 * Formats playback times; minutes never roll over into hours.
 */
package com.mivorio.dev546104.app987706;

import java.util.Locale;

class TimeFormatter {
    /** Milliseconds as m:ss. */
    static String format(int millis) {
        // Integer division truncates: 125999 ms gives 125 s, shown as "2:05".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
