package com.mivorio.dev546104.app987706;

/**
 * Forwards loaded info to the owner for the given item.
 */
final class TrackInfoLoadListener implements ShoutcastInfoLoader.PlaylistCallback 
{ 
	final Audio546046 owner;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio546046 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(ShoutcastInfo info) 
	{
		owner.showShoutcastInfo(item, info);
	}
	
	@Override
	public final void onMessage(String m, int cancel) 
	{
		// Only codes -3 and -1 store the message on the owner. Other codes are ignored.
		if (cancel == -3 || cancel == -1)
			owner.cancelMessage = m;
	}
	
}
