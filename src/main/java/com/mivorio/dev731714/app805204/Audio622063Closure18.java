/*
 * Shows the track-info dialog using only the track's title and description, with the other fields
 * blank. It does what Audio622063Closure17 does for a null TrackInfo, except that the task is
 * cleared earlier.
 */
package com.mivorio.dev731714.app805204;

final class Audio622063Closure18 implements Runnable {
    final Audio622063 activity;
	final AudioItem        track;
	
	Audio622063Closure18(Audio622063 activity, AudioItem track)
	{
		this.activity = activity;
		this.track = track; 
	}
	
	@Override
	public void run()
	{
		activity.removeDialog(3);//info
		Audio622063.clearTrackInfoItem(activity);
		Audio622063.clearTrackInfoTask(activity);
		activity.trackTitle = this.track.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = track.description;
		Audio622063.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);//info
	}//public void run()
}//Runnable
