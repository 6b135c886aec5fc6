/*
 * Fills Audio622042's track-info fields for one item from a TrackInfo result, then removes dialog
 * 3 and shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio622042Closure17 implements TrackInfoCallback {
    final Audio622042 outer;
    final AudioItem audioItem;
    Audio622042Closure17(final Audio622042 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo currentTrackInfo) {
        this.outer.removeDialog(3);
        Audio622042.clearTrackInfoItem(this.outer);
        this.outer.infoTitle = this.audioItem.title;
        // A null TrackInfo still shows the dialog, with the title and URL from the item and empty
        // artist, album and year.
        if (currentTrackInfo != null) {
            this.outer.infoArtist = currentTrackInfo.artist;
            this.outer.infoAlbum = currentTrackInfo.album;
            this.outer.infoYear = currentTrackInfo.year;
        }
        else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        this.outer.infoComment = "";
        this.outer.infoUrl = this.audioItem.url;
        Audio622042.resetTrackInfoScroll(this.outer);
        // The flag is set before showDialog(2), so whatever that dialog reads already sees the new
        // fields.
        this.outer.trackInfoUpdated = true;
        Audio622042.clearTrackInfoTask(this.outer);
        this.outer.showDialog(2);
    }
}
