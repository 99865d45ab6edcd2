/*
 * Used when no lookup result is to be shown. It ends the pending lookup by clearing the token and
 * disposing of the retriever, then opens the track info dialog with the item's own text.
 */
package com.mivorio.dev546104.app987706;

/**
 * Fallback that shows dialog 2 with only the item's title and description; all other fields are
 * blanked.
 */
final class Audio545850TrackInfoFallback implements Runnable {
    final Audio545850 owner;
    final AudioItem item;

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoToken();
        owner.disposeTrackInfoRetriever();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        // Shoutcast text is blanked as well, so stream details from an earlier display cannot
        // carry over.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.buildTrackInfoString();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio545850TrackInfoFallback(Audio545850 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
