/*
 * Receives track info for one AudioItem, closes dialog 3, fills the activity's track-info fields
 * from the result or with empty strings when it is null, clears the pending item and metadata
 * task, and opens dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621939Closure17 implements TrackInfoCallback {
	final AudioItem item;
	final Audio621939 audio;

	Audio621939Closure17(Audio621939 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Cleared whatever the result, and the scroll position below is reset so the dialog opens
		// at the top.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.metadataTask = null;
		audio.showDialog(2);
	}
}
