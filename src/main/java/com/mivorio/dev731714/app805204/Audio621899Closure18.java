/*
 * Opens the track-info dialog for one item without any looked-up details: it closes dialog 3,
 * fills only the title and description from the item, and sets artist, album, year and shoutcast
 * to empty strings.
 */
package com.mivorio.dev731714.app805204;

final class Audio621899Closure18 implements Runnable {
    final AudioItem item;
    final Audio621899 owner;

    Audio621899Closure18(Audio621899 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio621899.clearTrackInfoItem(this.owner);
        Audio621899.clearTrackInfoTask(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio621899.resetTrackInfoScroll(this.owner);
        // Set before showDialog(2), so the flag is already true when the dialog opens.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
