/*
 * Runnable that shows dialog 2 with only the item's title and URL after removing dialog 3. It
 * blanks artist, album, genre and comment, and clears the stored item and task before marking the
 * info ready.
 */
package com.mivorio.dev731714.app805204;

final class Audio622065Closure18 implements Runnable {
	final AudioItem item;
	final Audio622065 activity;

	Audio622065Closure18(Audio622065 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio622065.clearTrackInfoItem(activity);
		Audio622065.clearTrackInfoTask(activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackUrl = item.url;
		Audio622065.resetTrackInfoScroll(activity);
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}

}
