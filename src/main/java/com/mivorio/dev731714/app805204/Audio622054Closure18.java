/*
 * Shows dialog 2 for an item without looked-up track info. It removes dialog 3, clears pending
 * state, and fills title and description from the item, leaving artist, album, year and shoutcast
 * empty.
 */
package com.mivorio.dev731714.app805204;

final class Audio622054Closure18
	implements Runnable
{
	final Audio622054 activity;
	final AudioItem item;

	Audio622054Closure18(Audio622054 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.pendingItem = null;
		activity.pendingTask = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
