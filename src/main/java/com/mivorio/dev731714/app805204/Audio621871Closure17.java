/*
 * Track info callback bound to one activity and track. It closes dialog 3 and clears the pending
 * item, then fills the activity's trackInfo fields and opens dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621871Closure17 implements TrackInfoCallback {

	final Audio621871 activity;
	final AudioItem track;

	Audio621871Closure17(Audio621871 activity, AudioItem track) {
		super();
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		Audio621871.clearTrackInfoItem(activity);
		activity.trackInfoTitle = track.title;
		// A null result leaves artist, album and year blank. Title and description always come
		// from the track, and shoutcast is always blank.
		if(trackinfo != null)
		{
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        Audio621871.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
		// The task is cleared before dialog 2 opens, so the lookup counts as finished when the
		// details show.
		Audio621871.clearTrackInfoTask(activity);
        activity.showDialog(2);
	}
}
