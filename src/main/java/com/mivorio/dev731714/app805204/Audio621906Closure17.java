/*
 * Fills the activity's info fields from a TrackInfo result, then replaces dialog 3 with dialog 2;
 * title and description come from the item, not the track.
 */
package com.mivorio.dev731714.app805204;

final class Audio621906Closure17 implements TrackInfoCallback {
	final Audio621906 activity;
	final AudioItem item;

	Audio621906Closure17(Audio621906 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		activity.removeDialog(3);
		activity.pendingItem = null;
		activity.infoTitle = item.title;
		// A null track still opens dialog 2, with artist, album and year cleared so no values from
		// an earlier item are kept.
		if (track != null) {
			activity.infoArtist = track.artist;
			activity.infoAlbum = track.album;
			activity.infoYear = track.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		activity.infoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.metadataTask = null;
		activity.showDialog(2);
	}
}
