package com.mivorio.dev546104.app987706;

/**
 * Forwards stream info to the activity for display. On error codes IO_ERROR and NOT_SHOUTCAST it keeps the item's
 * uri on the activity, so that stream is not queried again; other codes are ignored.
 */
final class PlaylistLoadCallback implements ShoutcastInfoFetcher.PlaylistCallback {
    final Audio546043       activity;
    final AudioItem         item;

    PlaylistLoadCallback(Audio546043 activity, AudioItem item) {
        this.activity           = activity;
        this.item               = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errCode) {
        switch (errCode) {
            case StreamMetadataTask.IO_ERROR:
            case StreamMetadataTask.NOT_SHOUTCAST:
                activity.lastBadHtml = item.uri;
                break;
            default:
                break;
        }
    }
}
