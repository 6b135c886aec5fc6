/*
 * Callback that turns a track-info result for one item into the activity's track-info state, then
 * removes dialog 3 and shows dialog 2. A null result leaves artist, album and year empty, while
 * the title and description always come from the item.
 */
package com.mivorio.dev731714.app805204;

final class Audio622067Closure17 implements TrackInfoCallback {
	final Audio622067 audio;
	final AudioItem item;
	
	Audio622067Closure17(Audio622067 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.pendingContextItem = null;
		this.audio.trackInfoTitle = this.item.title;

		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.metadataTask = null;
		// Shown last, after all track-info fields have been set.
		this.audio.showDialog(2);
	}
}
