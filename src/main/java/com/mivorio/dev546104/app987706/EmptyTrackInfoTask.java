/*
 * Shows track info for an item that has no fetched details: closes dialog 3, drops the pending
 * token and retriever, fills only the title and description with the other fields empty, builds
 * the info text and opens dialog 2.
 */
package com.mivorio.dev546104.app987706;

final class EmptyTrackInfoTask implements Runnable
{
	private final Audio546051 audio;

	private final AudioItem item;

	EmptyTrackInfoTask(Audio546051 theAudio, AudioItem theItem)
	{
		audio = theAudio;
		item = theItem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		
		audio.clearTrackInfoToken();
		
		audio.disposeTrackInfoRetriever();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		
		audio.trackInfoDescription = item.description;

		audio.buildTrackInfoString();
		
		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
