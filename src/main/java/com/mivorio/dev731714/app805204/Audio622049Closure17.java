package com.mivorio.dev731714.app805204;

// Shows the track info dialog once fetching the track info has finished,
// leaving artist, album and year empty when no track info was found.
final class Audio622049Closure17 implements TrackInfoCallback {
	
	final Audio622049 owner;
	final AudioItem item;

	Audio622049Closure17(Audio622049 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 opens, so both are never shown together.
		owner.removeDialog(3);
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// Empty strings, not null, so the dialog's text fields are always cleared.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Cleared on every call so that a value from an earlier track is never shown.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.currentTask = null;
		owner.showDialog(2);
	}
}
