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
		// Only statuses -3 and -1 mark the stream's uri as bad. Every other error status is dropped.
		if (status == -3 || status == -1)
		{
			owner.lastBadHtml = item.uri;
		}
	}
}
