/*
 * Shows the track-info dialog for one item without looked-up details: it removes dialog 3, clears
 * the pending lookup, fills only title and description, blanks the other fields, and shows dialog
 * 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621867Closure18 implements Runnable {
    final Audio621867 outer;
    final AudioItem item;

    Audio621867Closure18(final Audio621867 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio621867.clearTrackInfoItem(outer);
        Audio621867.clearTrackInfoTask(outer);

        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackDescription = item.description;
        Audio621867.resetTrackInfoScroll(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
	
}
