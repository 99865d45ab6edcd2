package com.mivorio.dev546104.app987706;

/**
 * Forwards stream info to the activity for display. On error codes -3 and -1 it keeps the returned
 * HTML on the activity; other codes are ignored.
 */
final class PlaylistLoadCallback implements StreamInfoFetcher.PlaylistCallback {
    final Audio546043       activity;
    final AudioItem         item;

    PlaylistLoadCallback(Audio546043 activity, AudioItem inclItem) {
        this.activity           = activity;
        this.item               = inclItem;
    }

    @Override
    public final void onInfo(ShoutcastInfo info) {
        Audio546043.showTrackInfo(activity, item, info);
    }

    @Override
    public final void onError(String html, int errCode) {
        switch (errCode) {
            case -3:
            case -1:
                activity.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
