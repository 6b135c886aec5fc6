package com.mivorio.dev731714.app805204;

/**
 * Shows the details dialog from the item alone, clearing fields a fetch would fill.
 */
final class ShowTrackDetailsTask implements Runnable {
	final Audio621868 audio;
	final AudioItem item;
	
	ShowTrackDetailsTask(Audio621868 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		audio.removeDialog(3);
		Audio621868.access$5300(audio);
		Audio621868.access$5500(audio);
		audio.trackInfoTitle = this.item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		Audio621868.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
