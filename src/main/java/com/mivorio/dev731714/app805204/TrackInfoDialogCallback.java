package com.mivorio.dev731714.app805204;

/**
 * Closes the progress dialog and shows the info dialog filled from the fetched track info.
 */
final class TrackInfoDialogCallback implements TrackInfoCallback {
	final Audio621868 audio;
	final AudioItem item;
	
	TrackInfoDialogCallback(Audio621868 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		
		audio.removeDialog(3);
		Audio621868.access$5300(audio);
		audio.trackInfoTitle = this.item.title;
		if(trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		Audio621868.access$5100(audio);
		audio.showingTrackInfo = true;
		
		Audio621868.access$5500(audio);
		
		audio.showDialog(2);
	}
}
