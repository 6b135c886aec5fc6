/*
 * Track info callback that fills Audio621868's track info fields from the item's title and
 * description plus the fetched artist, album and year, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class TrackInfoDialogCallback implements TrackInfoCallback {
	final Audio621868 audio;
	final AudioItem item;
	
	TrackInfoDialogCallback(Audio621868 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		audio.removeDialog(3);
		audio.pendingItem = null;
		audio.trackInfoTitle = this.item.title;
		// A null TrackInfo leaves artist, album and year as empty strings rather than null.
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
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		
		audio.trackInfoTask = null;
		
		audio.showDialog(2);
	}
}
