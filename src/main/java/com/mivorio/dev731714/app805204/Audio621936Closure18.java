package com.mivorio.dev731714.app805204;

/** Fallback if no track info could be loaded */
final class Audio621936Closure18 implements Runnable {
	final Audio621936 audio;
	final AudioItem item;

	Audio621936Closure18(Audio621936 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/** Shows the track info dialog with empty artist, album and year */
	@Override
	public final void run() {
		// Does the same as the callback with a null result, but clearTrackInfoTask is called before the
		// fields are set rather than after.
		audio.removeDialog(3);
		Audio621936.clearTrackInfoItem(audio);
		Audio621936.clearTrackInfoTask(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio621936.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
