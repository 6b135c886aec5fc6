/*
 * Fills the track-info fields from the item alone, with artist, album, year and Shoutcast text
 * empty, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621920Closure18 implements Runnable {
	final Audio621920 audio;
	final AudioItem item;

    Audio621920Closure18(Audio621920 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingContextItem = null;
        // The task and pending item are cleared before the dialog opens, so the request counts as
        // done.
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
