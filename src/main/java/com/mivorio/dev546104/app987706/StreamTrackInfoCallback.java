/*
 * Carries the Audio546046 owner and the AudioItem a Shoutcast fetch was started for, so results
 * reach the owner tied to that item: loaded info goes to showTrackInfo, and an error stores the
 * item's uri in the owner's lastBadHtml.
 */
package com.mivorio.dev546104.app987706;

/**
 * Forwards loaded info to the owner for the given item.
 */
final class StreamTrackInfoCallback implements ShoutcastInfoFetcher.PlaylistCallback 
{ 
	final Audio546046 owner;
	final AudioItem item;
	
	StreamTrackInfoCallback(Audio546046 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(ShoutcastInfo info) 
	{
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String html, int errorCode) 
	{
		// Only codes IO_ERROR and NOT_SHOUTCAST mark the stream's uri as bad on the owner, which compares it with
		// a uri. Other codes are ignored.
		if (errorCode == StreamMetadataTask.IO_ERROR || errorCode == StreamMetadataTask.NOT_SHOUTCAST)
			owner.lastBadHtml = item.uri;
	}
	
}
