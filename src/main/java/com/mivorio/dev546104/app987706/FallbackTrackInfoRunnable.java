/*
 * Shows a track info dialog built from the audio item alone: it drops the progress dialog,
 * releases the retriever, blanks the fields the item lacks and rebuilds the info text.
 */
package com.mivorio.dev546104.app987706;

final class FallbackTrackInfoRunnable implements Runnable {
    final Audio546048 audio;
    final AudioItem item;

    FallbackTrackInfoRunnable(Audio546048 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        // track info progress dialog
        audio.removeDialog(3);

        audio.clearTrackInfoToken();
        audio.disposeTrackInfoRetriever();

        // Only title and description come from the item; the other fields are emptied so no values
        // from an earlier track remain.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.buildTrackInfoString();

        audio.showingTrackInfo = true;
        // track info dialog
        audio.showDialog(2);
    }
}
