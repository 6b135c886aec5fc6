/*
 * Fills the owner's track-info fields using only the captured item's title and description, then
 * swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621963Closure18 implements Runnable {

	final Audio621963 outer;

	final AudioItem item;
	Audio621963Closure18(Audio621963 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {

		outer.removeDialog(3);

		Audio621963.clearTrackInfoItem(outer);

		Audio621963.clearTrackInfoTask(outer);

		outer.trackInfoTitle = item.title;
		// Artist, album, genre and comment are always empty on this path, as in the null-result
		// case of the track-info listener.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoGenre = "";
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;

		Audio621963.resetTrackInfoScroll(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
