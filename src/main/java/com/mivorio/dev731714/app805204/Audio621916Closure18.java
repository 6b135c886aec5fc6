/*
 * Opens the track-info dialog for one item with no lookup data. It first closes dialog 3 and
 * clears the pending item and task, then sets only the title and description from the item and
 * blanks the other fields.
 */
package com.mivorio.dev731714.app805204;

final class Audio621916Closure18 implements Runnable {
	final Audio621916 outer;
	final AudioItem item;

	Audio621916Closure18(Audio621916 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio621916.clearTrackInfoItem(outer);
		Audio621916.clearTrackInfoTask(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio621916.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
