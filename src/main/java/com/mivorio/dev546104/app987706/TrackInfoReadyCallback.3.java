package com.mivorio.dev546104.app987706;

/**
 * Fills the track info fields from the lookup result and opens the info dialog. With no result,
 * artist, album and year are blanked so values from an earlier track don't show.
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio546048 audio;
    final AudioItem item;

    TrackInfoReadyCallback(Audio546048 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfoReady(TrackInfo info) {
        // track info progress dialog
        audio.removeDialog(3);

        audio.getInfoShoutcasting();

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
        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;
        audio.getInfoTrackInfo();

        // Set before showDialog so the dialog sees the flag.
        audio.showingTrackInfo = true;
        audio.getInfoStreamMetadata();
        // track info dialog
        audio.showDialog(2);
    }
}
