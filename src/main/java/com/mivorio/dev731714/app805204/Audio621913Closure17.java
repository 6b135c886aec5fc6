/*
 * Handles a track-info result for the captured item: it closes dialog 3, fills the outer screen's
 * track-info fields from the result and the item, and opens dialog 2. The Shoutcast field is
 * always cleared and the scroll position reset, so the dialog starts at the top.
 */
package com.mivorio.dev731714.app805204;

final class Audio621913Closure17 implements TrackInfoCallback {
    final Audio621913 outer;
    final AudioItem item;

    Audio621913Closure17(final Audio621913 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.pendingContextItem = null;
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year instead of an
        // error.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Clearing the task reference marks the lookup as finished.
        outer.metadataTask = null;
        outer.showDialog(2);
    }
}
