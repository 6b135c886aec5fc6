/*
 * Runnable that closes dialog 3, clears the pending item and metadata task, and shows dialog 2
 * with only the item's title and description, leaving artist, album, year and trackInfoShoutcast
 * empty.
 */
package com.mivorio.dev731714.app805204;

final class Audio621929Closure18 implements Runnable {
	final Audio621929 owner;
	final AudioItem item;

	Audio621929Closure18(final Audio621929 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.pendingContextItem = null;
		this.owner.metadataTask = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
