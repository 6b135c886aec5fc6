/*
 * Runnable that closes dialog 3, clears the pending lookup and opens dialog 2 with only the item's
 * title and description.
 */
package com.mivorio.dev731714.app805204;

final class Audio621866Closure18 implements Runnable {
	final Audio621866 owner;
	final AudioItem item;

	Audio621866Closure18(Audio621866 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.gettingTrackInfoItem = null;
		owner.metadataLoader = null;
		owner.trackInfoTitle = item.title;
		// The other info fields are blanked rather than left holding values from a previous item.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
