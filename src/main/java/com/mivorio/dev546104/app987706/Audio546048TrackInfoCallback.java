/*
 * Turns the result of a tag lookup for Audio546048 into the track info dialog. It writes the
 * owner's fields directly, combines them with buildTrackInfoString, and opens dialog 2.
 */
package com.mivorio.dev546104.app987706;

/**
 * Fills the track info fields from the lookup result and opens the info dialog. With no result,
 * artist, album and year are blanked so values from an earlier track don't show.
 */
final class Audio546048TrackInfoCallback implements TrackInfoCallback {
    final Audio546048 audio;
    final AudioItem item;

    Audio546048TrackInfoCallback(Audio546048 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        // track info progress dialog
        audio.removeDialog(3);

        // The lookup has answered, so its pending token is cleared.
        audio.clearTrackInfoToken();

        // Title and description come from the item whatever the lookup returned, even null.
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always blank on this path, since a track tag lookup carries no Shoutcast text.
        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;
        audio.buildTrackInfoString();

        // Set before showDialog so the dialog sees the flag.
        audio.showingTrackInfo = true;
        // The retriever is no longer needed once its result has been copied into the fields.
        audio.disposeTrackInfoRetriever();
        // track info dialog
        audio.showDialog(2);
    }
}
