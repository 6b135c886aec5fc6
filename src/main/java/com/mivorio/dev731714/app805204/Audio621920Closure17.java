/*
 * Handles a track-info result by filling the activity's track-info fields from the item and any
 * fetched info, then removing dialog 3 and showing dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621920Closure17 implements TrackInfoCallback {
	final Audio621920 audio;
	final AudioItem item;

    Audio621920Closure17(Audio621920 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        // Clearing the pending item, and later the metadata task, marks the request as finished.
        audio.pendingContextItem = null;
        audio.trackInfoTitle = item.title;
        // With no track info, artist, album and year are cleared so values from an earlier track
        // don't stay visible.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Each new track's info opens scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.metadataTask = null;
        audio.showDialog(2);
    }
}
