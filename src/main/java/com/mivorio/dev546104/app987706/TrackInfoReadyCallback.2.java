package com.mivorio.dev546104.app987706;

/**
 * A null trackInfo leaves artist, album and year as empty strings, not null. The Shoutcast field
 * is always cleared, and the description comes from the item.
 */
final class TrackInfoReadyCallback implements TrackInfoCallback 
{
	final Audio546046 owner;
	final AudioItem item;
	
	TrackInfoReadyCallback(Audio546046 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo trackInfo) 
	{
		owner.removeDialog(3);
		owner.finishTrackInfoRequest();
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
		owner.prepareTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.addTrackInfoEntry();
		owner.showDialog(2);
	}
	
}
