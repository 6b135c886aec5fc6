/*
 * Fills the owner's track-info fields from a lookup result for one item, then removes dialog 3 and
 * shows dialog 2 to present them.
 */
package com.mivorio.dev731714.app805204;

final class Audio621898Closure17 implements TrackInfoCallback {
	final Audio621898 owner;
	final AudioItem item;

	Audio621898Closure17(final Audio621898 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.trackInfoItem = null;
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// The shoutcast field is always blank on this path.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.pendingTask = null;
		this.owner.showDialog(2);
	}
}
