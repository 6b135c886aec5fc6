package com.mivorio.dev731714.app805204;

/**
 * Shows the track info dialog for the item with only its title and description, leaving artist,
 * album and year empty.
 */
final class Audio621945Closure18 implements Runnable {
    final Audio621945 owner;
    final AudioItem item;

    Audio621945Closure18(Audio621945 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Performs the same sequence as the track info callback, except metadataTask is cleared before
        // the fields are set.
        this.owner.removeDialog(3);
        this.owner.pendingItem = null;
        this.owner.metadataTask = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
