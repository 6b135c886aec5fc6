package com.mivorio.dev731714.app805204;

final class Audio324032Closure18 implements Runnable {
	
	final Audio324032 audio;
	final AudioItem item;
	
	Audio324032Closure18(Audio324032 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This is the path without tag data. It does what the tag-read callback does, with artist,
		// album and year left empty. Here clearTrackInfoTask runs before the fields are set, not after.
		audio.removeDialog(3);
			
		Audio324032.clearTrackInfoItem(audio);
			
		Audio324032.clearTrackInfoTask(audio);
			
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio324032.resetTrackInfoScroll(audio);
				
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
