/*
 * Removes dialog 3 and shows dialog 2 with only the item's title and URL, clearing artist, album,
 * year and comment.
 */
package com.mivorio.dev731714.app805204;

final class Audio622042Closure18 implements Runnable {
    final Audio622042 outer;
    final AudioItem audioItem;
    Audio622042Closure18(final Audio622042 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio622042.clearTrackInfoItem(this.outer);
        // Unlike the TrackInfo callback, this clears the pending task before the fields are
        // filled. Both paths finish by setting trackInfoUpdated and showing dialog 2.
        Audio622042.clearTrackInfoTask(this.outer);
        this.outer.infoTitle = this.audioItem.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoComment = "";
        this.outer.infoUrl = this.audioItem.url;
        Audio622042.resetTrackInfoScroll(this.outer);
        this.outer.trackInfoUpdated = true;
        this.outer.showDialog(2);
    }
}
