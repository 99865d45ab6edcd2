package com.mivorio.dev546104.app987706;

final class TrackInfoFallbackTask implements Runnable {
    final Audio546043   activity;
    final AudioItem     item;

    TrackInfoFallbackTask(Audio546043 activity, AudioItem inclItem) {
        this.activity           = activity;
        this.item               = inclItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio546043.resetTrackInfo(activity);
        Audio546043.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle        = item.title;
        activity.trackInfoArtist       = "";
        activity.trackInfoAlbum        = "";
        activity.trackInfoYear         = "";
        activity.trackInfoShoutcast    = "";
        activity.trackInfoDescription  = item.description;
        Audio546043.bindTrackInfoViews(activity);
        activity.showingTrackInfo      = true;
        activity.showDialog(2);
    }
}
