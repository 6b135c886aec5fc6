/*
 * Opens dialog 2 for one item with only its title and description filled in, after closing dialog
 * 3, clearing the pending item and task, and emptying the artist, album, year and shoutcast
 * fields.
 */
package com.mivorio.dev731714.app805204;

final class Audio621912Closure18 implements Runnable {
	final Audio621912 activity;
	final AudioItem item;

	Audio621912Closure18(Audio621912 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio621912.clearTrackInfoItem(activity);
		Audio621912.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio621912.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
