/*
 * Fills the owner's track-info fields from a finished lookup for one item, then replaces dialog 3
 * with dialog 2. Title and description always come from the item, artist, album and year from the
 * lookup.
 */
package com.mivorio.dev731714.app805204;

final class Audio621899Closure17 implements TrackInfoListener {
    final AudioItem item;
    final Audio621899 owner;

    Audio621899Closure17(Audio621899 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio621899.clearTrackInfoItem(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with those three fields set to empty strings.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Always cleared here, whatever the lookup returned.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio621899.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        Audio621899.clearTrackInfoTask(this.owner);
        this.owner.showDialog(2);
    }
}
