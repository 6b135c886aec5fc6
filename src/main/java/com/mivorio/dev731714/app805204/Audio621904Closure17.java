/*
 * Fills the activity's track fields from one item and its fetched TrackInfo, then replaces dialog
 * 3 with dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621904Closure17 implements TrackInfoListener {
	final Audio621904 audio;
	final AudioItem item;

	Audio621904Closure17(Audio621904 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields change, and dialog 2 is shown only after
		// showingTrackInfo is set.
		this.audio.removeDialog(3);
		Audio621904.clearTrackInfoItem(this.audio);
		this.audio.trackTitle = this.item.title;

		// With no TrackInfo, artist, album and year are blanked; the title and description always
		// come from the item, and the genre is always empty.
		if (trackInfo != null) {
			this.audio.trackArtist = trackInfo.artist;
			this.audio.trackAlbum = trackInfo.album;
			this.audio.trackYear = trackInfo.year;
		} else {
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
			this.audio.trackYear = "";
		}

		this.audio.trackGenre = "";
		this.audio.trackDescription = this.item.description;

		Audio621904.resetTrackInfoScroll(this.audio);
		this.audio.showingTrackInfo = true;
		Audio621904.clearTrackInfoTask(this.audio);
		this.audio.showDialog(2);
	}
}
