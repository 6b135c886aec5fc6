/*
 * Track-info callback that removes dialog 3 and fills the activity's track fields from the item
 * and the loaded info. It then marks the info ready, clears the pending task and shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio622065Closure17 implements TrackInfoCallback {
	final AudioItem item;
	final Audio622065 activity;

	Audio622065Closure17(Audio622065 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio622065.clearTrackInfoItem(activity);
		activity.trackTitle = item.title;

		// A null result blanks artist, album and genre so values from an earlier track are not
		// shown.
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackGenre = trackInfo.genre;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}

		activity.trackComment = "";
		activity.trackUrl = item.url;
		Audio622065.resetTrackInfoScroll(activity);
		activity.trackInfoReady = true;
		Audio622065.clearTrackInfoTask(activity);
		activity.showDialog(2);
	}

}
