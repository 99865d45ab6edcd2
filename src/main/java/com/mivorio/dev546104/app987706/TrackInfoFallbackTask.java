/*
 * Shows track info built only from the held item: closes dialog 3, clears the token and retriever,
 * takes title and description from the item, blanks artist, album, year and Shoutcast fields, then
 * opens dialog 2.
 */
package com.mivorio.dev546104.app987706;

final class TrackInfoFallbackTask implements Runnable {
    final Audio546043   activity;
    final AudioItem     item;

    TrackInfoFallbackTask(Audio546043 activity, AudioItem item) {
        this.activity           = activity;
        this.item               = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoToken();
        activity.disposeTrackInfoRetriever();
        activity.trackInfoTitle        = item.title;
        activity.trackInfoArtist       = "";
        activity.trackInfoAlbum        = "";
        activity.trackInfoYear         = "";
        activity.trackInfoShoutcast    = "";
        activity.trackInfoDescription  = item.description;
        // All six fields are assigned before this call, so none keeps a value from an earlier
        // item.
        activity.buildTrackInfoString();
        activity.showingTrackInfo      = true;
        activity.showDialog(2);
    }
}
