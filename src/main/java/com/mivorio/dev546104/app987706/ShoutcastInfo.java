/*
 * Plain holder that StreamMetadataTask fills field by field; the shared EMPTY instance signals
 * that nothing was read, and songTitle starts as an empty string.
 */
package com.mivorio.dev546104.app987706;

/** The status line of a Shoutcast server (its /7.html page), as StreamMetadataTask reads it. */
class ShoutcastInfo {
    /**
     * All numbers 0 and title empty; shared by every caller, so it must not be modified.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int currentListeners;
    /** 0 = offline, else online. */
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle = "";

    /** The one shared "no info" instance; callers compare with ==. */
    static ShoutcastInfo emptyTrackInfo() {
        return EMPTY;
    }

    /** Empty when the server names no song; never null. */
    String getSongTitle() {
        return songTitle;
    }
}
