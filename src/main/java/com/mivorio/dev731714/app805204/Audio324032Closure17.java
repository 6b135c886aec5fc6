/*
 * Fills the activity's track-info fields from a tag read, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio324032Closure17 implements TagReadCallback {

	final Audio324032 audio;
	final AudioItem item;
	
	Audio324032Closure17(Audio324032 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;		
	}
	
	@Override
	public final void onTagRead(TagInfo tagInfo) {
		audio.removeDialog(3);
		
		Audio324032.clearTrackInfoItem(audio);
		
		audio.trackInfoTitle = item.title;
		// A null tagInfo still opens the dialog, with artist, album and year set to empty strings
		// rather than null.
		if (tagInfo != null) {
			audio.trackInfoArtist = tagInfo.artist;
			audio.trackInfoAlbum = tagInfo.album;
			audio.trackInfoYear = tagInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio324032.resetTrackInfoScroll(audio);
		
		// The fields, the scroll reset and the flag are all set before showDialog(2) runs.
		audio.showingTrackInfo = true;
		Audio324032.clearTrackInfoTask(audio);
		audio.showDialog(2);
	}	
}
