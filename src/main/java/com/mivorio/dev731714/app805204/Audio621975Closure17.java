/*
 * Fills the track-info fields of Audio621975 from the captured item and the loaded TrackInfo, then
 * removes dialog 3 and shows dialog 2. When info is null, artist, album and genre become empty
 * strings; title and source always come from the item, and the comment is always blank.
 */
package com.mivorio.dev731714.app805204;

final class Audio621975Closure17 implements TrackInfoCallback {
    final Audio621975 outer;
    final AudioItem item;

    Audio621975Closure17(Audio621975 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        outer.removeDialog(3);
        Audio621975.clearTrackInfoItem(outer);
        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoGenre = info.genre;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }
        outer.trackInfoComment = "";
        outer.trackInfoSource = item.source;
        Audio621975.resetTrackInfoScroll(outer);
        outer.trackInfoDialogShown = true;
        Audio621975.clearTrackInfoTask(outer);
        outer.showDialog(2);
    }
}
