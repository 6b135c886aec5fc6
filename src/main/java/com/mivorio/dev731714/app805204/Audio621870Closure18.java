/*
 * Fills the owner's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast empty, then shows dialog 2 after removing dialog 3, matching the lookup callback's
 * null-result path.
 */
package com.mivorio.dev731714.app805204;

final class Audio621870Closure18 implements Runnable {
    final Audio621870 owner;
    final AudioItem item;

    Audio621870Closure18(Audio621870 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio621870.clearTrackInfoItem(this.owner);
        Audio621870.clearTrackInfoTask(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio621870.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
