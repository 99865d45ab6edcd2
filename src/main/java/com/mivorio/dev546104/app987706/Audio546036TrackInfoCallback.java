/*
 * Takes the track-info lookup result for one AudioItem and fills the owner's track-info fields
 * from it. A null result blanks artist, album and year. The shoutcast field is always cleared. It
 * then rebuilds the text and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev546104.app987706;

final class Audio546036TrackInfoCallback implements TrackInfoCallback
{
	final Audio546036 owner;
	final AudioItem item;
	
	Audio546036TrackInfoCallback(Audio546036 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.clearTrackInfoToken();
		owner.trackInfoTitle = item.title;
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.buildTrackInfoString();
		owner.showingTrackInfo = true;
		owner.disposeTrackInfoRetriever();
		owner.showDialog(2);
	}
}
