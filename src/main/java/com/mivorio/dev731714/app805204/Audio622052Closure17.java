/*
 * Handles a TrackInfo result for one AudioItem by removing dialog 3, resetting the outer
 * track-info state, filling the title, artist, album, year and description fields, and then
 * showing dialog 2 with trackInfoShowing set.
 */
package com.mivorio.dev731714.app805204;

final class Audio622052Closure17 implements TrackInfoCallback {
    final Audio622052 outer;
    final AudioItem item;

    Audio622052Closure17(Audio622052 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio622052.clearTrackInfoItem(outer);
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank and only the
        // item's title and description filled in.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio622052.resetTrackInfoScroll(outer);
        outer.trackInfoShowing = true;
        Audio622052.clearTrackInfoTask(outer);
        outer.showDialog(2);
    }
}
