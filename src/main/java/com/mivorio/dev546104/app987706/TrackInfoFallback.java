package com.mivorio.dev546104.app987706;

/**
 * Same result as a null trackInfo in TrackInfoReadyCallback, except that addTrackInfoEntry runs
 * before the fields are set.
 */
final class TrackInfoFallback implements Runnable 
{
	final Audio546046 owner;
	final AudioItem item;
	
	TrackInfoFallback(Audio546046 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() 
	{
		owner.removeDialog(3);
		owner.finishTrackInfoRequest();
		owner.addTrackInfoEntry();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
