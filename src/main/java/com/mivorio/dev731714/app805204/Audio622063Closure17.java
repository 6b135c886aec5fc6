/*
 * Callback that fills the activity's track-info fields for one track, then replaces dialog 3 with
 * dialog 2. Title and description come from the track. Artist, album and year come from the
 * TrackInfo, or are blanked when it is null.
 */
package com.mivorio.dev731714.app805204;

final class Audio622063Closure17 implements TrackInfoCallback {
	
	final Audio622063 activity;
	final AudioItem        track;
	
	Audio622063Closure17(Audio622063 activity, AudioItem track)
	{
		this.activity = activity;
		this.track = track; 
	}
	
	@Override
	public void onTrackInfo(TrackInfo info)
	{
		this.activity.removeDialog(3);//info
		Audio622063.clearTrackInfoItem(this.activity);
		this.activity.trackTitle = this.track.title;
		if (info != null)
		{
			this.activity.trackArtist = info.artist;
			this.activity.trackAlbum = info.album;
			this.activity.trackYear = info.year;
		}
		else
		{
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackYear = "";
		}
		// The shoutcast field is blanked whatever the result.
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.track.description;
		Audio622063.resetTrackInfoScroll(this.activity);
		this.activity.showingTrackInfo = true;
		// The pending info task is cleared just before the dialog opens.
		Audio622063.clearTrackInfoTask(this.activity);
		this.activity.showDialog(2);//info
	}//public void onTrackInfo(TrackInfo info)
}
