/*
 * Shows dialog 2 for the bound item using only its title and description, with every other
 * track-info field cleared, after removing dialog 3.
 */
package com.mivorio.dev731714.app805204;

final class Audio621901Closure18 implements Runnable {
    final Audio621901 owner;
    final AudioItem item;
    
    Audio621901Closure18(final Audio621901 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio621901.clearTrackInfoItem(this.owner);
        // Both the stored item and the task are cleared before the fields are set, so nothing from
        // an earlier lookup is left behind.
        Audio621901.clearTrackInfoTask(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio621901.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
