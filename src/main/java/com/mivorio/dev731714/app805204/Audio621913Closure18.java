/*
 * Opens dialog 2 with only the item's title and description, clearing artist, album, year and
 * Shoutcast. It also closes dialog 3, drops the pending item and the metadata task, and resets
 * scrolling.
 */
package com.mivorio.dev731714.app805204;

final class Audio621913Closure18 implements Runnable {
    final Audio621913 outer;
    final AudioItem item;

    Audio621913Closure18(final Audio621913 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.pendingContextItem = null;
        outer.metadataTask = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
