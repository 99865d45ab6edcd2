package com.mivorio.dev546104.app987706;

/**
 * Passes fetched info for this item to showTrackInfo.
 */
final class TrackInfoLoadListener implements ShoutcastInfoFetcher.PlaylistCallback
{
	private final Audio546051 audio;
	
	private final AudioItem item;

	TrackInfoLoadListener(Audio546051 theAudio, AudioItem theItem)
	{
		audio = theAudio;
		item = theItem;
	}
	
	@Override
	public final void onInfoLoaded(ShoutcastInfo info)
	{
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int shoutcastFetchResult)
	{
		// Only result codes IO_ERROR and NOT_SHOUTCAST keep the stream's uri in lastBadHtml, so its next fetch is
		// skipped. Other codes leave it unchanged.
		if ((shoutcastFetchResult == StreamMetadataTask.IO_ERROR) ||
			(shoutcastFetchResult == StreamMetadataTask.NOT_SHOUTCAST))
		{
			audio.lastBadHtml = item.uri;
		}
	}

}
