package com.mivorio.dev731714.app805204;

final class Audio622038Closure18 implements Runnable {
	
	final Audio622038 owner;
	
	// item the callback reports on
	final AudioItem finalItem;
	
	
	Audio622038Closure18(Audio622038 owner, AudioItem finalItem) {
		this.owner = owner;
		this.finalItem = finalItem;
	}


	@Override
	public final void run() {
		// turn off progress dialog
		owner.removeDialog(3);
		owner.pendingContextItem = null;

		owner.metadataTask = null;

		// set track info fields from the item only
		owner.trackInfoTitle = finalItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = finalItem.description;

		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;

		// display dialog
		owner.showDialog(2);
	}
}
