/*
 * Shows the track-info dialog for one item with only its title and description, blanking artist,
 * album, year and shoutcast fields after removing dialog 3.
 */
package com.mivorio.dev731714.app805204;

final class Audio621898Closure18 implements Runnable {
	final Audio621898 owner;
	final AudioItem item;

	Audio621898Closure18(final Audio621898 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.trackInfoItem = null;
		this.owner.pendingTask = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// Resets the saved scroll offset to zero for the new content.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
