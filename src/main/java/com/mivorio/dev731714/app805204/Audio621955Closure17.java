/*
 * Fills the owner's track-info fields from a fetched TrackInfo for one item, then closes dialog 3
 * and opens dialog 2; a null result blanks artist, album and year.
 */
package com.mivorio.dev731714.app805204;

final class Audio621955Closure17 implements TrackInfoCallback {
    final Audio621955 owner;

    final AudioItem item;

    Audio621955Closure17(final Audio621955 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {

        this.owner.removeDialog(3);
        // Clearing pendingTrackItem here, and metadataTask below, marks the lookup as finished on
        // the owner.
        this.owner.pendingTrackItem = null;

        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            // One empty string goes into all three fields, so none keeps a value set for an
            // earlier track.
            final Audio621955 owner = this.owner;
            final Audio621955 owner2 = this.owner;
            final String trackInfoAlbum = "";
            owner2.trackInfoYear = trackInfoAlbum;
            owner.trackInfoArtist = trackInfoAlbum;
            this.owner.trackInfoAlbum = trackInfoAlbum;
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.metadataTask = null;
        this.owner.showDialog(2);
    }
}
