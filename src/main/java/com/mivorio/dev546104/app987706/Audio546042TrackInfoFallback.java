/*
 * Opens Audio546042's track info dialog without lookup data. It first ends the pending token and
 * retriever, then fills title and description from the item and blanks the rest.
 */
package com.mivorio.dev546104.app987706;

/**
 * Fallback that shows only the item's own title and description, with every other field empty.
 */
final class Audio546042TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio546042 owner;

    Audio546042TrackInfoFallback(Audio546042 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoToken();
        // Here disposeTrackInfoRetriever runs before the fields and the flag are set, unlike the
        // callback in Audio546042TrackInfoCallback.
        owner.disposeTrackInfoRetriever();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Built only once every field is set, so the text holds nothing left from an earlier
        // track.
        owner.buildTrackInfoString();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
