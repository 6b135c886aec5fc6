/*
 * Handles a track-info lookup result for one item: it removes dialog 3, fills the owner's
 * track-info fields and shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621870Closure17 implements TrackInfoCallback {
    final Audio621870 owner;
    final AudioItem item;

    Audio621870Closure17(Audio621870 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio621870.clearTrackInfoItem(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings; title and description
        // always come from the item.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is cleared in both cases.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio621870.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        Audio621870.clearTrackInfoTask(this.owner);
        this.owner.showDialog(2);
    }
}
