package com.mivorio.dev546104.app987706;

/**
 * Bound to the item captured at construction, not the item current when the reply arrives.
 */
final class Audio546042PlaylistCallback implements ShoutcastInfoFetcher.PlaylistCallback {
    final AudioItem item;
    final com.mivorio.dev546104.app987706.Audio546042 this$0;

    Audio546042PlaylistCallback(com.mivorio.dev546104.app987706.Audio546042 audio546042audio, AudioItem audioitem) {
        this$0 = audio546042audio;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastinfo) {
        this$0.showTrackInfo(item, shoutcastinfo);
    }

    /**
     * For other codes lastBadHtml keeps whatever it held before.
     */
    @Override
    public final void onError(String s, int i) {
        // Remember this stream's uri as bad for these error codes.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = item.uri;
    }
}
