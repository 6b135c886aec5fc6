/*
 * Shows the track-info dialog for the captured item without loaded details: it removes dialog 3,
 * clears the outer item and task, keeps the item's title and source, blanks artist, album, genre
 * and comment, then shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621975Closure18 implements Runnable {
    final Audio621975 outer;
    final AudioItem item;

    Audio621975Closure18(Audio621975 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio621975.clearTrackInfoItem(outer);
        Audio621975.clearTrackInfoTask(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoComment = "";
        outer.trackInfoSource = item.source;
        Audio621975.resetTrackInfoScroll(outer);
        outer.trackInfoDialogShown = true;
        outer.showDialog(2);
    }
}
