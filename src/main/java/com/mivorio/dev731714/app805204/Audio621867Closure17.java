/*
 * Turns a track-info result for one item into dialog fields: it removes dialog 3, takes title and
 * description from the item and artist, album and year from the result, and shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621867Closure17 implements TrackInfoCallback {
	
	final Audio621867 outer;
	final AudioItem item;

	// Constructor
	Audio621867Closure17(Audio621867 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio621867.clearTrackInfoItem(outer);
		
		outer.trackTitle = item.title;
		// A null result still shows the dialog, with artist, album and year empty.
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackComment = "";
		outer.trackDescription = item.description;
		Audio621867.resetTrackInfoScroll(outer);
		outer.trackInfoReady = true;
		Audio621867.clearTrackInfoTask(outer);
		outer.showDialog(2);
	}
}
