/*
 * Runs when a tag lookup for one item finishes and publishes the result into the owner's track
 * info fields. buildTrackInfoString combines those fields before dialog 2 opens. Title and
 * description always come from the item, and only artist, album and year come from the lookup.
 */
package com.mivorio.dev546104.app987706;

/**
 * Track info callback: closes dialog 3, fills the owner's track fields for the item, then shows
 * dialog 2.
 */
final class Audio545850TrackInfoCallback implements TrackInfoCallback {
    final Audio545850 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.clearTrackInfoToken();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so no values from an earlier track remain
        // on screen.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast text is always cleared, since this path shows a track rather than a stream.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Runs only after all six fields are set, so the combined text describes this item alone.
        owner.buildTrackInfoString();
        owner.showingTrackInfo = true;
        // The lookup has answered, so its retriever is disposed before the dialog appears.
        owner.disposeTrackInfoRetriever();
        owner.showDialog(2);
    }

    Audio545850TrackInfoCallback(Audio545850 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
