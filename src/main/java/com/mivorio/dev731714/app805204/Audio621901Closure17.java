/*
 * Fills the owner's track-info fields from a TrackInfo for the bound item, after removing dialog 3
 * and clearing the stored item, then marks the info as shown and opens dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621901Closure17 implements TrackInfoCallback {
    final Audio621901 owner;
    final AudioItem item;
    
    Audio621901Closure17(final Audio621901 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio621901.clearTrackInfoItem(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio621901.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        Audio621901.clearTrackInfoTask(this.owner);
        // Opened last, so the dialog is built from the fields set above.
        this.owner.showDialog(2);
    }
}
