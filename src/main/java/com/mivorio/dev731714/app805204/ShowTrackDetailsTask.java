/*
 * Runnable that fills Audio621868's track info fields from the item alone, using its title and
 * description and leaving artist, album, year and shoutcast empty; it then clears the pending item
 * and task and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev731714.app805204;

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
		audio.pendingItem = null;
		audio.trackInfoTask = null;
		audio.trackInfoTitle = this.item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
