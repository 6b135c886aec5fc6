/*
 * Shows the track-info dialog for one item without fetched details: artist, album, year and the
 * Shoutcast field are empty, and title and description come from the item.
 */
package com.mivorio.dev731714.app805204;

final class Audio621955Closure18 implements Runnable {
    final Audio621955 owner;

    final AudioItem item;

    Audio621955Closure18(final Audio621955 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        this.owner.removeDialog(3);
        this.owner.pendingTrackItem = null;
        // Both this path and the TrackInfo callback end by setting showingTrackInfo and calling
        // showDialog(2).
        this.owner.metadataTask = null;

        this.owner.trackInfoTitle = this.item.title;
        final Audio621955 owner = this.owner;
        final Audio621955 owner2 = this.owner;
        final String trackInfoArtist = "";
        owner2.trackInfoYear = trackInfoArtist;
        owner.trackInfoArtist = trackInfoArtist;
        this.owner.trackInfoAlbum = trackInfoArtist;
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;

        this.owner.showDialog(2);
    }
}
