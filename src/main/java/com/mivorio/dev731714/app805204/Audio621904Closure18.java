/*
 * Shows dialog 2 with only the item's title and description and every other track field blank,
 * after removing dialog 3 and clearing the pending track-info state.
 */
package com.mivorio.dev731714.app805204;

final class Audio621904Closure18 implements Runnable {
	final Audio621904 audio;
	final AudioItem item;

	Audio621904Closure18(Audio621904 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio621904.clearTrackInfoItem(this.audio);
		// Unlike the TrackInfo listener, this clears the task before the fields are filled.
		Audio621904.clearTrackInfoTask(this.audio);
		this.audio.trackTitle = this.item.title;
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackYear = "";
		this.audio.trackGenre = "";
		this.audio.trackDescription = this.item.description;

		Audio621904.resetTrackInfoScroll(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
