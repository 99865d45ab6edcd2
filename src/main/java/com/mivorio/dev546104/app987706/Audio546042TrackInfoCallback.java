package com.mivorio.dev546104.app987706;

final class Audio546042TrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio546042 this$0;

	Audio546042TrackInfoCallback(Audio546042 audio546042audio, AudioItem audioitem) {
		this$0 = audio546042audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// The title and description always come from the item. Only artist, album and year depend
		// on the lookup result.
		this$0.removeDialog(3);
		this$0.clearTrackInfoToken();
		this$0.trackInfoTitle = item.title;
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			// With no result, the fields are set to empty strings rather than null.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.buildTrackInfoString();
		// The flag is set before disposeTrackInfoRetriever and showDialog run.
		this$0.showingTrackInfo = true;
		this$0.disposeTrackInfoRetriever();
		this$0.showDialog(2);
	}
}
