/*
 * Handles the reply of a Shoutcast playlist lookup for Audio546042. Loaded info goes to
 * showTrackInfo with the captured item, and IO or not-Shoutcast errors record that item's uri in
 * lastBadHtml.
 */
package com.mivorio.dev546104.app987706;

/**
 * Bound to the item captured at construction, not the item current when the reply arrives.
 */
final class Audio546042PlaylistCallback implements ShoutcastInfoFetcher.PlaylistCallback {
    final AudioItem item;
    final Audio546042 owner;

    Audio546042PlaylistCallback(Audio546042 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    /**
     * For other codes lastBadHtml keeps whatever it held before.
     */
    @Override
    public final void onError(String html, int code) {
        // Remember this stream's uri as bad for these error codes.
        if(code == StreamMetadataTask.IO_ERROR || code == StreamMetadataTask.NOT_SHOUTCAST)
            owner.lastBadHtml = item.uri;
    }
}
