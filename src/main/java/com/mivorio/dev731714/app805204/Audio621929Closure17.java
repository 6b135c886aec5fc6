/*
 * Callback that closes dialog 3, fills the owner's track-info fields for one item and shows dialog
 * 2. A null TrackInfo gives empty artist, album and year rather than nulls; title and description
 * always come from the item, and the scroll position resets to 0.
 */
package com.mivorio.dev731714.app805204;

final class Audio621929Closure17 implements TrackInfoCallback {
	final Audio621929 owner;
	final AudioItem item;

	Audio621929Closure17(final Audio621929 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		this.owner.pendingContextItem = null;
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.metadataTask = null;
		this.owner.showDialog(2);
	}
}
