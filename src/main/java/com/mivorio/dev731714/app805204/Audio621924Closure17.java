/*
 * Fills the receiver's track-info fields from a lookup result and shows dialog 2, after removing
 * dialog 3 and clearing the previous item. The title and description always come from the item,
 * and the shoutcast field is always blanked.
 */
package com.mivorio.dev731714.app805204;

final class Audio621924Closure17 implements TrackInfoCallback {

	final Audio621924 notificationReceiver;
	final AudioItem source;

	Audio621924Closure17(final Audio621924 notificationReceiver,
			final AudioItem source) {
		this.notificationReceiver = notificationReceiver;
		this.source = source;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		notificationReceiver.removeDialog(3);
		Audio621924.clearTrackInfoItem(notificationReceiver);
		notificationReceiver.infoTitle = source.title;

		// Artist, album and year come from the result, or are set to empty strings when the lookup
		// returned null, so stale values from an earlier track never appear.
		if(info != null) {
			notificationReceiver.infoArtist = info.artist;
			notificationReceiver.infoAlbum = info.album;
			notificationReceiver.infoYear = info.year;
		}
		else {
			notificationReceiver.infoArtist = "";
			notificationReceiver.infoAlbum = "";
			notificationReceiver.infoYear = "";
		}

		notificationReceiver.infoShoutcast = "";
		notificationReceiver.infoDescription = source.description;

		Audio621924.resetTrackInfoScroll(notificationReceiver);
		notificationReceiver.showingTrackInfo = true;
		Audio621924.clearTrackInfoTask(notificationReceiver);

		notificationReceiver.showDialog(2);
	}
}
