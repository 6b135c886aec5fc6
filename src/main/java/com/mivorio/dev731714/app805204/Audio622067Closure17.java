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
		// Closes dialog 3 before dialog 2 opens with the result.
		this.audio.removeDialog(3);
		Audio622067.access$5300(this.audio);
		this.audio.trackInfoPath = this.item.path;

		if (trackInfo != null) {
			this.audio.trackInfoTitle = trackInfo.title;
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
		} else {
			this.audio.trackInfoTitle = "";
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
		}
		this.audio.trackInfoDetails = "";
		this.audio.trackInfoType = this.item.type;
		Audio622067.access$5100(this.audio);
		// The flag is set after all fields are filled, so nothing reads a half-set track.
		this.audio.trackInfoAvailable = true;
		Audio622067.access$5500(this.audio);
		this.audio.showDialog(2);
	}
}
