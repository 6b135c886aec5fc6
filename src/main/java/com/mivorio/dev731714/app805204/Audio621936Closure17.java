package com.mivorio.dev731714.app805204;

/** Called when track info has been loaded */
final class Audio621936Closure17 implements TrackInfoCallback {
	final Audio621936 audio;
	final AudioItem item;

	Audio621936Closure17(Audio621936 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/** Creates a dialog with the information that could be loaded and updates the list */
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		// Closes the dialog with id 3 before the track info dialog, id 2, is shown.
		audio.removeDialog(3);
		Audio621936.clearTrackInfoItem(audio);
		audio.trackTitle = item.title;
		// A null result still opens the dialog; only the title and description are filled, and the
		// other fields are set to empty.
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio621936.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		Audio621936.clearTrackInfoTask(audio);
		audio.showDialog(2);
	}
}
