/*
 * Takes the result of a track info read, moves it into the owner's fields and then shows the info
 * dialog.
 */
package com.mivorio.dev546104.app987706;

/**
 * A null trackInfo leaves artist, album and year as empty strings, not null. The Shoutcast field
 * is always cleared, and the description comes from the item.
 */
final class MetadataTrackInfoCallback implements TrackInfoCallback 
{
	final Audio546046 owner;
	final AudioItem item;
	
	MetadataTrackInfoCallback(Audio546046 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) 
	{
		// Dialog 3 is removed and the owner's pending read is cleared before any field changes.
		owner.removeDialog(3);
		owner.clearTrackInfoToken();
		// The title and description always come from the item, whatever the read returned.
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{				
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The dialog is prepared from the fields set above, so they must be assigned first.
		owner.buildTrackInfoString();
		owner.showingTrackInfo = true;
		// The retriever is released only after the string is built, and dialog 2 is shown last.
		owner.disposeTrackInfoRetriever();
		owner.showDialog(2);
	}
	
}
