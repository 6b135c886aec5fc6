/*
 * Fallback that shows the track info dialog with only the item's title and description, all
 * metadata fields blanked, after removing the waiting dialog.
 */
package com.mivorio.dev731714.app805204;

final class Audio622057Closure18 implements Runnable {
    final Audio622057 outer;
	final AudioItem playItem;

	Audio622057Closure18(Audio622057 outer, AudioItem playItem) {
		this.outer = outer;
		this.playItem = playItem;
	}

	@Override
	public final void run() {
		// 3: "getting track info" dialog, 2: track info dialog
		outer.removeDialog(3);
		Audio622057.clearTrackInfoItem(this.outer);
		Audio622057.clearTrackInfoTask(this.outer);
        outer.trackInfoTitle = this.playItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.playItem.description;
        Audio622057.resetTrackInfoScroll(this.outer);
        outer.showingTrackInfo = true;
        // Every field is set before this call, so the dialog opens with this item's values.
        outer.showDialog(2);
	}
}
