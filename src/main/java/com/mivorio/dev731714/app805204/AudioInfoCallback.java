/*
 * A TrackInfoCallback that fills the track info fields of an Audio621896 from a TrackInfo result
 * and its AudioItem, then replaces dialog 3 with dialog 2. Title and path always come from the
 * item; artist, album and year come from the result, or are empty when it is null.
 */
package com.mivorio.dev731714.app805204;

final class AudioInfoCallback implements TrackInfoCallback {
	private final AudioItem item;
	private final Audio621896 outer;

	AudioInfoCallback(Audio621896 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		Audio621896.clearTrackInfoItem(outer);
		outer.infoTitle = item.title;
		if (info != null) {
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoYear = info.year;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoComment = "";
		outer.infoPath = item.path;
		Audio621896.resetTrackInfoScroll(outer);
		outer.infoReady = true;
		Audio621896.clearTrackInfoTask(outer);
		outer.showDialog(2);
	}
}
