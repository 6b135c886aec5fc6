/*
 * Shows dialog 2 for an item using only its title and description, after closing dialog 3,
 * emptying the other track-info fields and clearing the pending item and metadata task.
 */
package com.mivorio.dev731714.app805204;

final class Audio621939Closure18 implements Runnable {
	final Audio621939 audio;
	final AudioItem item;

	Audio621939Closure18(Audio621939 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.pendingItem = null;
		audio.metadataTask = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
