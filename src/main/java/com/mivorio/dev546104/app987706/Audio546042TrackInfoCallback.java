/*
 * Completes a tag lookup for Audio546042: it closes dialog 3, clears the pending token, copies the
 * result into the owner's track info fields, builds the display string and opens dialog 2.
 */
package com.mivorio.dev546104.app987706;

final class Audio546042TrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio546042 owner;

	Audio546042TrackInfoCallback(Audio546042 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// The title and description always come from the item. Only artist, album and year depend
		// on the lookup result.
		owner.removeDialog(3);
		owner.clearTrackInfoToken();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			// With no result, the fields are set to empty strings rather than null.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Blanked because this result describes a track, not a stream.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Combines the fields set above, so it must run after all of them.
		owner.buildTrackInfoString();
		// The flag is set before disposeTrackInfoRetriever and showDialog run.
		owner.showingTrackInfo = true;
		owner.disposeTrackInfoRetriever();
		owner.showDialog(2);
	}
}
