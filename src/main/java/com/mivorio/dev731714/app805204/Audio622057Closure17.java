/*
 * Fills the outer screen's track info fields from the loaded metadata and the play item, then
 * swaps the waiting dialog for the track info dialog.
 */
package com.mivorio.dev731714.app805204;

final class Audio622057Closure17 implements TrackInfoCallback {
    final Audio622057 outer;
	final AudioItem playItem;

	Audio622057Closure17(Audio622057 outer, AudioItem playItem) {
		this.outer = outer;
		this.playItem = playItem;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo trackInfo) {
		// 3: "getting track info" dialog, 2: track info dialog
		outer.removeDialog(3);
		Audio622057.clearTrackInfoItem(this.outer);
        outer.trackInfoTitle = this.playItem.title;
        // With no metadata, artist, album and year are blanked so values from an earlier track are
        // not shown.
        if (trackInfo == null) {
            // No metadata
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        } else {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.playItem.description;
        Audio622057.resetTrackInfoScroll(this.outer);
        outer.showingTrackInfo = true;
		Audio622057.clearTrackInfoTask(this.outer);
        outer.showDialog(2);
	}
}
