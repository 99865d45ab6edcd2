/*
 * Takes fetched TrackInfo for an item into the screen: closes dialog 3, copies artist, album and
 * year, with the title and description taken from the item, builds the info text, releases the
 * retriever and opens dialog 2.
 */
package com.mivorio.dev546104.app987706;

final class TrackInfoFetchCallback implements TrackInfoCallback
{
	private final Audio546051 audio;

	private final AudioItem item;
		
	TrackInfoFetchCallback(Audio546051 theAudio, AudioItem theItem)
	{
		audio = theAudio;
		item = theItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(3);

		audio.clearTrackInfoToken();
		
		audio.trackInfoTitle = item.title;

		// A null result still shows the dialog, with empty artist, album and year.
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		
		audio.trackInfoDescription = item.description;
		
		audio.buildTrackInfoString();
		
		audio.showingTrackInfo = true;
		
		audio.disposeTrackInfoRetriever();
		audio.showDialog(2);
	}
}
