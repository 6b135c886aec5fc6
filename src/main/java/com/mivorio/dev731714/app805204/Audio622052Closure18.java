/*
 * Opens the track-info dialog for one AudioItem without looked-up details: after removing dialog 3
 * and clearing the outer item and task, it sets only the item's title and description, blanks the
 * other fields and shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio622052Closure18 implements Runnable {
    final Audio622052 outer;
    final AudioItem item;

    Audio622052Closure18(Audio622052 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio622052.clearTrackInfoItem(outer);
        Audio622052.clearTrackInfoTask(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio622052.resetTrackInfoScroll(outer);
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }
}
