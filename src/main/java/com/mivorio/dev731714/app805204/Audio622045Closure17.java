/*
 * Callback for a finished track-info lookup: it removes dialog 3, clears the pending item and
 * task, fills the activity's track-info fields, and shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio622045Closure17 implements TrackInfoCallback
{
	private final Audio622045 activity;
	private final AudioItem item;
	
	Audio622045Closure17(Audio622045 activity, AudioItem item)
    {
		this.activity = activity;
		this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year left blank.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoTask = null;
        activity.showDialog(2);
	}

}
