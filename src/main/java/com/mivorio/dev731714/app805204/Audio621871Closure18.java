/*
 * Runnable that shows the same track details dialog as the info callback, without lookup data. It
 * closes dialog 3, clears the pending item and task, and then fills only the title and description
 * from the track.
 */
package com.mivorio.dev731714.app805204;

final class Audio621871Closure18 implements Runnable {

	final Audio621871 activity;
	final AudioItem track;

	Audio621871Closure18(Audio621871 activity, AudioItem track) {
		super();
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio621871.clearTrackInfoItem(activity);
		Audio621871.clearTrackInfoTask(activity);
		activity.trackInfoTitle = track.title;
        // The lookup fields are blanked so values from an earlier track do not show in dialog 2.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        Audio621871.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
	}

}
