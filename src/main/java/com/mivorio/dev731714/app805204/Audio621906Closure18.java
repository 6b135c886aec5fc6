/*
 * Removes dialog 3 and opens dialog 2 for one AudioItem showing only its title and description,
 * after clearing the other info fields, the pending item and the metadata task.
 */
package com.mivorio.dev731714.app805204;

final class Audio621906Closure18 implements Runnable {
	final Audio621906 activity;
	final AudioItem item;

	Audio621906Closure18(Audio621906 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.pendingItem = null;
		activity.metadataTask = null;
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		activity.infoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
