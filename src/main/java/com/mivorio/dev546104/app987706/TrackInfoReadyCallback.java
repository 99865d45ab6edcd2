/*
 * Fills the activity's track-info fields when a lookup answers, then swaps dialog 3 for dialog 2.
 * Title and description always come from the item; artist, album and year come from the result.
 */
package com.mivorio.dev546104.app987706;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio546043    activity;
    final AudioItem                 item;

	TrackInfoReadyCallback(Audio546043 activity, AudioItem item) {
		this.activity           = activity;
        this.item               = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.clearTrackInfoToken();
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			activity.trackInfoArtist           = trackInfo.artist;
			activity.trackInfoAlbum            = trackInfo.album;
			activity.trackInfoYear             = trackInfo.year;
		} else {
			activity.trackInfoArtist           = "";
			activity.trackInfoAlbum            = "";
			activity.trackInfoYear             = "";
		}
		activity.trackInfoShoutcast            = "";
        activity.trackInfoDescription          = item.description;
    	activity.buildTrackInfoString();
		activity.showingTrackInfo     = true;
		// Unlike the fallback task, the retriever is disposed only after the fields are set.
		activity.disposeTrackInfoRetriever();
		activity.showDialog(2);
	}
}
