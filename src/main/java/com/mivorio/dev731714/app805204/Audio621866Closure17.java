/*
 * Callback that closes dialog 3, clears the pending lookup, fills the owner's track-info fields
 * from the item and the result, and opens dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621866Closure17 implements TrackInfoCallback {
	final Audio621866 owner;
	final AudioItem item;

	Audio621866Closure17(Audio621866 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.gettingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.metadataLoader = null;
		owner.showDialog(2);
	}
}
