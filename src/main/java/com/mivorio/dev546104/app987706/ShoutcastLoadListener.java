package com.mivorio.dev546104.app987706;

/**
 * Forwards stream info to the Audio546048 screen and, only for error codes IO_ERROR and NOT_SHOUTCAST, keeps the
 * stream's uri as the last bad one, which the screen compares with a uri.
 */
final class ShoutcastLoadListener implements ShoutcastInfoFetcher.PlaylistCallback {
    final Audio546048 audio;
    final AudioItem item;

    ShoutcastLoadListener(Audio546048 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onInfoLoaded(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public void onError(String html, int errorCode) {
        // Any other error code is ignored.
        if (errorCode == StreamMetadataTask.IO_ERROR || errorCode == StreamMetadataTask.NOT_SHOUTCAST) audio.lastBadHtml = item.uri;
    }
}
