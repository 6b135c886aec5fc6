/*
 * Handles a track-info lookup for one item: it closes dialog 3, clears the pending item, fills the
 * activity's track-info fields from the item and the result, resets the scroll, and then shows
 * dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621912Closure17 implements TrackInfoCallback {
	final Audio621912 activity;
	final AudioItem item;

	Audio621912Closure17(Audio621912 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		Audio621912.clearTrackInfoItem(activity);
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio621912.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Audio621912.clearTrackInfoTask(activity);
		activity.showDialog(2);
	}
}
