/*
 * Run on the owner when track info cannot be read: it removes dialog 3, clears the pending token
 * and retriever, fills the owner's track-info fields from the item's title and description with
 * every tag empty, builds the info string and shows dialog 2.
 */
package com.mivorio.dev546104.app987706;

/**
 * Same result as a null trackInfo in MetadataTrackInfoCallback, except that disposeTrackInfoRetriever runs
 * before the fields are set.
 */
final class TrackInfoFailedRunnable implements Runnable 
{
	final Audio546046 owner;
	final AudioItem item;
	
	TrackInfoFailedRunnable(Audio546046 owner, AudioItem item)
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
