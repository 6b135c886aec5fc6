/*
 * Track-info callback that closes dialog 3, clears the pending item and task, fills the audio's
 * track fields (album, artist and year blank when trackInfo is null), then opens dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621965Closure17
	implements TrackInfoCallback
{
	final Audio621965 audio;
	final AudioItem item;

	Audio621965Closure17(Audio621965 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio621965.clearTrackInfoItem(audio);
		audio.trackTitle = item.title;
		if (trackInfo != null) {
			audio.trackAlbum = trackInfo.album;
			audio.trackArtist = trackInfo.artist;
			audio.trackYear = trackInfo.year;
		} else {
			audio.trackAlbum = "";
			audio.trackArtist = "";
			audio.trackYear = "";
		}
		audio.trackGenre = "";
		audio.trackDescription = item.description;
		Audio621965.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		Audio621965.clearTrackInfoTask(audio);
		audio.showDialog(2);
	}
}
