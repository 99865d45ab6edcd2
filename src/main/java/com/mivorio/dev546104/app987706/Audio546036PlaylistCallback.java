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
	 * Only statuses -3 and -1 mark the stream's uri as failed. Every other error status is dropped.
	 */
	@Override
	public final void onInfoLoaded(ShoutcastInfo info)
	{
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int status)
	{
		if (status == -3 || status == -1)
		{
			owner.lastFailedHtml = item.uri;
		}
	}
}
