package com.mivorio.dev546104.app987706;

/**
 * Track info callback: closes dialog 3, fills the owner's track fields for the item, then shows
 * dialog 2.
 */
final class Audio545850TrackInfoCallback implements TrackInfoCallback {
    final Audio545850 owner;
    final AudioItem val$driverItem;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoToken();
        owner.trackInfoTitle = val$driverItem.title;
        // A null result blanks artist, album and year, so no values from an earlier track remain
        // on screen.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast text is always cleared, since this path shows a track rather than a stream.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$driverItem.description;
        owner.buildTrackInfoString();
        owner.showingTrackInfo = true;
        owner.disposeTrackInfoRetriever();
        owner.showDialog(2);
    }

    Audio545850TrackInfoCallback(Audio545850 audio545850, AudioItem audioitem) {
        owner = audio545850;
        val$driverItem = audioitem;
    }
}
