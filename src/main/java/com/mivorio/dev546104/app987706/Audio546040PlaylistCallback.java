package com.mivorio.dev546104.app987706;

final class Audio546040PlaylistCallback implements ShoutcastInfoFetcher.PlaylistCallback
{
	final Audio546040 owner;
	final AudioItem item;
	
	Audio546040PlaylistCallback(Audio546040 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo info)
	{
		owner.postTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int status)
	{
		// Only statuses IO_ERROR and NOT_SHOUTCAST mark the stream's uri as bad. Every other error status is dropped.
		if (status == StreamMetadataTask.IO_ERROR || status == StreamMetadataTask.NOT_SHOUTCAST)
		{
			owner.lastBadHtml = item.uri;
		}
	}
}
