/*
 * Once track info arrives, removes dialog 3, clears the pending item and task, fills the
 * activity's track-info fields from ti and the item, and shows dialog 2. A null ti leaves artist,
 * album and year empty, and the scroll position resets to 0.
 */
package com.mivorio.dev731714.app805204;

final class Audio622054Closure17
	implements TrackInfoCallback
{
	final Audio622054 activity;
	final AudioItem item;

	Audio622054Closure17(Audio622054 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		activity.removeDialog(3);
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		if (ti != null)
		{
			activity.trackInfoArtist = ti.artist;
			activity.trackInfoAlbum = ti.album;
			activity.trackInfoYear = ti.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTask = null;
		activity.showDialog(2);
	}
}
