/*
 * When track info arrives for one item, fills the activity's info fields and replaces dialog 3
 * with dialog 2. Title and description always come from the item. Artist, album and year come from
 * trackInfo, or are blank when it is null. The shoutcast field is always cleared, the scroll
 * resets to 0, and the pending item and task are cleared.
 */
package com.mivorio.dev731714.app805204;

final class Audio621957Closure17 implements TrackInfoCallback {

	Audio621957Closure17(final com.mivorio.dev731714.app805204.Audio621957 activity, 
			final com.mivorio.dev731714.app805204.AudioItem item) {
		super();
		outer = activity;
		this.item = item;
	}

	final com.mivorio.dev731714.app805204.AudioItem item;
	final com.mivorio.dev731714.app805204.Audio621957 outer;

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.pendingItem = null;
		outer.infoTitle = item.title;
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoYear = trackInfo.year;
		}
		else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;

		outer.infoScrollY = 0;

		outer.showingTrackInfo = true;
        outer.pendingTask = null;
		outer.showDialog(2);
	}
}
