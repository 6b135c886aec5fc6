/*
 * Handles a track-info result for one captured AudioItem by closing dialog 3, filling the owner's
 * track-info fields and then showing dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621963Closure17 implements TrackInfoListener {

	final Audio621963 outer;

	final AudioItem item;
	Audio621963Closure17(Audio621963 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		outer.removeDialog(3);

		Audio621963.clearTrackInfoItem(outer);
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoGenre = trackInfo.genre;
		}
		else {
			// A null result still opens the dialog, with only the item's own title and description
			// filled in.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoGenre = "";
		}
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;

		Audio621963.resetTrackInfoScroll(outer);
		// The ready flag and all fields are set before showDialog(2) runs.
		outer.trackInfoReady = true;

		Audio621963.clearTrackInfoTask(outer);
		outer.showDialog(2);
	}
}
