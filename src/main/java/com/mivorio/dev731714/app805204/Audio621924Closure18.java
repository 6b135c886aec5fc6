/*
 * Shows the track-info dialog with only the item's title and description, setting artist, album,
 * year and shoutcast to empty strings. It follows the same steps as a null lookup result, except
 * that the pending task is cleared before the fields are filled; dialog 3 is removed first.
 */
package com.mivorio.dev731714.app805204;

final class Audio621924Closure18 implements Runnable {

	Audio621924Closure18(final Audio621924 notificationReceiver,
			final AudioItem source) {
		this.notificationReceiver = notificationReceiver;
		this.source = source;
	}

	final Audio621924 notificationReceiver;
	final AudioItem source;

	@Override
	public final void run() {
		notificationReceiver.removeDialog(3);
		Audio621924.clearTrackInfoItem(notificationReceiver);
		Audio621924.clearTrackInfoTask(notificationReceiver);

		notificationReceiver.infoTitle = source.title;
		notificationReceiver.infoArtist = "";
		notificationReceiver.infoAlbum = "";
		notificationReceiver.infoYear = "";
		notificationReceiver.infoShoutcast = "";
		notificationReceiver.infoDescription = source.description;
		
		Audio621924.resetTrackInfoScroll(notificationReceiver);

		notificationReceiver.showingTrackInfo = true;
		notificationReceiver.showDialog(2);
	}
}
