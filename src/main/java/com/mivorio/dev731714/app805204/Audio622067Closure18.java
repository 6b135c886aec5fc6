package com.mivorio.dev731714.app805204;

final class Audio622067Closure18 implements Runnable {
	final Audio622067 audio;
	final AudioItem item;
	
	Audio622067Closure18(Audio622067 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio622067.access$5300(this.audio);
		Audio622067.access$5500(this.audio);
		this.audio.trackInfoPath = this.item.path;
		this.audio.trackInfoTitle = "";
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoDetails = "";
		this.audio.trackInfoType = this.item.type;
		Audio622067.access$5100(this.audio);
		// Marked available even though no info was found, so the dialog still opens.
		this.audio.trackInfoAvailable = true;
		this.audio.showDialog(2);
	}
}
