/*
 * Fallback run when no track-info lookup result is available: it clears the pending state and
 * opens dialog 2 with the item's title and description and every other field blank.
 */
package com.mivorio.dev731714.app805204;

final class Audio622045Closure18 implements Runnable
{
	private final Audio622045 activity;
	private final AudioItem item;
	
	Audio622045Closure18(Audio622045 activity, AudioItem item)
    {
		this.activity = activity;
		this.item = item;
    }
	
	@Override
	public final void run()
    {
        activity.removeDialog(3);
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTask = null;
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
