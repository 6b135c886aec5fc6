/*
 * Callback for a track-info lookup on one item: it closes dialog 3, fills the activity's
 * track-info fields from the result and the item, and opens dialog 2. The Shoutcast field is
 * always cleared, and the pending task reference is cleared before the dialog opens.
 */
package com.mivorio.dev731714.app805204;

final class Audio621916Closure17 implements TrackInfoCallback {
	final Audio621916 outer;
	final AudioItem item;

	Audio621916Closure17(Audio621916 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio621916.clearTrackInfoItem(outer);
		// Title and description always come from the item, not from the lookup.
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio621916.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		Audio621916.clearTrackInfoTask(outer);
		outer.showDialog(2);
	}
}
