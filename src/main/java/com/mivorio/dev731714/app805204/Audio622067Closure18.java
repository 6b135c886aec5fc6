/*
 * Runnable that removes dialog 3, clears the pending item and the metadata task, fills the
 * track-info fields with only the item's title and description, resets the scroll position and
 * shows dialog 2.
 */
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
		this.audio.pendingContextItem = null;
		this.audio.metadataTask = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
