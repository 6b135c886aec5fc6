/*
 * Track-info callback that closes dialog 3, clears the pending item and metadata task, fills the
 * owner's track-info fields from the item and the returned info, resets scrolling, and shows
 * dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621938Closure17 implements TrackInfoCallback {
	Audio621938Closure17(Audio621938 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year left blank.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.metadataTask = null;
		owner.showDialog(2);
	}
	final Audio621938 owner;
	final AudioItem item;
}
