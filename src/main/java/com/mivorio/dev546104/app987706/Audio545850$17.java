package com.mivorio.dev546104.app987706;

/**
 * Track info callback: closes dialog 3, fills the owner's track fields for the item, then shows
 * dialog 2.
 */
final class Audio545850$17 implements TrackInfoCallback {
    final Audio545850 owner;
    final AudioItem val$driverItem;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        com.mivorio.dev546104.app987706.Audio545850.access$5300(owner);
        owner.trackTitle = val$driverItem.title;
        // A null result blanks artist, album and genre, so no values from an earlier track remain
        // on screen.
        if (trackinfo != null) {
            owner.artist = trackinfo.artist;
            owner.album = trackinfo.album;
            owner.genre = trackinfo.genre;
        } else {
            owner.artist = "";
            owner.album = "";
            owner.genre = "";
        }
        // streamName is always cleared, since this path shows a track rather than a stream.
        owner.streamName = "";
        owner.trackType = val$driverItem.trackType;
        com.mivorio.dev546104.app987706.Audio545850.access$5100(owner);
        owner.showingTrackInfo = true;
        com.mivorio.dev546104.app987706.Audio545850.access$5500(owner);
        owner.showDialog(2);
    }

    Audio545850$17(Audio545850 audio545850, AudioItem audioitem) {
        owner = audio545850;
        val$driverItem = audioitem;
    }
}
