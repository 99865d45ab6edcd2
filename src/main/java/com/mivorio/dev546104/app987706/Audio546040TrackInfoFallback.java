/*
 * Shows track info built only from the AudioItem's own title and description, with artist, album,
 * year and shoutcast blanked. It clears the token and retriever before rebuilding the text and
 * showing dialog 2.
 */
package com.mivorio.dev546104.app987706;

final class Audio546040TrackInfoFallback implements Runnable
{
	final Audio546040 owner;
	final AudioItem item;
	
	Audio546040TrackInfoFallback(Audio546040 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfoToken();
		owner.disposeTrackInfoRetriever();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.buildTrackInfoString();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
