package com.mivorio.dev731714.app805204;

final class Audio622038Closure17 implements TrackInfoCallback {
	
	final Audio622038 owner;
	
	// item the callback reports on
	final AudioItem finalItem;
	
	Audio622038Closure17(Audio622038 owner, AudioItem finalItem) {
		this.owner = owner;
		this.finalItem = finalItem;
	}

	/**
	 * Shows the track info dialog, filling artist, album and year from ti, or leaving them empty
	 * when ti is null.
	 */
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// turn off progress dialog
		owner.removeDialog(3);
		// Called after removing the progress dialog and before filling fields, matching the order
		// in the no-info path.
		owner.pendingContextItem = null;

		// set track info fields, empty when no info was found
		owner.trackInfoTitle = finalItem.title;
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = finalItem.description;

		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.metadataTask = null;

		// display dialog
		owner.showDialog(2);
	}
}
