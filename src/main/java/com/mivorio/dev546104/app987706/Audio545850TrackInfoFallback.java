package com.mivorio.dev546104.app987706;

/**
 * Fallback that shows dialog 2 with only the item's title and description; all other fields are
 * blanked.
 */
final class Audio545850TrackInfoFallback implements Runnable {
    final Audio545850 owner;
    final AudioItem val$driverItem;

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoToken();
        owner.disposeTrackInfoRetriever();
        owner.trackInfoTitle = val$driverItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$driverItem.description;
        owner.buildTrackInfoString();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio545850TrackInfoFallback(Audio545850 audio545850, AudioItem audioitem) {
        owner = audio545850;
        val$driverItem = audioitem;
    }
}
