/*
 * Same display steps as the track-info callback but with no lookup result: it closes dialog 3,
 * clears pending state, and shows dialog 2 with only the item's title and description, leaving
 * every other field blank.
 */
package com.mivorio.dev731714.app805204;

final class Audio621938Closure18 implements Runnable {
	Audio621938Closure18(Audio621938 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTrackInfoItem = null;
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	final Audio621938 owner;
	final AudioItem item;
}
