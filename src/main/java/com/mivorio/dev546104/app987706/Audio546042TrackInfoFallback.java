package com.mivorio.dev546104.app987706;

/**
 * Fallback that shows only the item's own title and description, with every other field empty.
 */
final class Audio546042TrackInfoFallback implements Runnable {
    final AudioItem item;
    final com.mivorio.dev546104.app987706.Audio546042 this$0;

    Audio546042TrackInfoFallback(com.mivorio.dev546104.app987706.Audio546042 audio546042audio, AudioItem audioitem) {
        this$0 = audio546042audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfoToken();
        // Here disposeTrackInfoRetriever runs before the fields and the flag are set, unlike the
        // callback in Audio546042TrackInfoCallback.
        this$0.disposeTrackInfoRetriever();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.buildTrackInfoString();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
