/*
 * Receives the outcome of a Shoutcast playlist lookup for one captured item. Loaded info is shown
 * through the owner, and some errors mark the item's uri in the owner's lastBadHtml.
 */
package com.mivorio.dev546104.app987706;

/**
 * Playlist info callback bound to one AudioItem; forwards the loaded info to the owner with that
 * item.
 */
final class Audio545850PlaylistCallback implements ShoutcastInfoFetcher.PlaylistCallback {
    final Audio545850 owner;
    final AudioItem item;

    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
        // Passes the item captured at construction, so a late reply is shown for the request that
        // asked for it.
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only IO_ERROR and NOT_SHOUTCAST keep the stream's uri as the last bad one, which the
        // screen compares with a uri; other errors leave lastBadHtml unchanged.
        if (errorCode == StreamMetadataTask.IO_ERROR || errorCode == StreamMetadataTask.NOT_SHOUTCAST) {
            owner.lastBadHtml = item.uri;
        }
    }

    Audio545850PlaylistCallback(Audio545850 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
