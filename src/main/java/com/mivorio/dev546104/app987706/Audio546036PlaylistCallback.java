package com.mivorio.dev546104.app987706;

final class Audio546036PlaylistCallback implements ShoutcastInfoFetcher.PlaylistCallback
{
	final Audio546036 owner;
	final AudioItem item;
	
	Audio546036PlaylistCallback(Audio546036 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Only statuses IO_ERROR and NOT_SHOUTCAST mark the stream's uri as failed. Every other error status is dropped.
	 */
	@Override
	public final void onInfoLoaded(ShoutcastInfo info)
	{
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int status)
	{
		if (status == StreamMetadataTask.IO_ERROR || status == StreamMetadataTask.NOT_SHOUTCAST)
		{
			owner.lastFailedHtml = item.uri;
		}
	}
}
