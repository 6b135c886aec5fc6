/*
 * Handles track info for one item: it removes dialog 3, clears the stored item and task, fills the
 * outer activity's track info fields and shows dialog 2. A null info sets artist, album and year
 * to empty strings instead of null, the shoutcast field is always emptied, and the description
 * comes from the item.
 */
package com.mivorio.dev731714.app805204;

final class Audio621969Closure17 implements TrackInfoListener {
    final Audio621969 outer;
    final AudioItem item;

    Audio621969Closure17(Audio621969 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        Audio621969.clearTrackInfoItem(outer);
        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio621969.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        Audio621969.clearTrackInfoTask(outer);
        outer.showDialog(2);
    }
}
