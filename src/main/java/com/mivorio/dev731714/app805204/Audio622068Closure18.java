/*
 * Runnable that closes dialog 3, clears the pending item and current task, fills the owner's info
 * fields with the item's title and description and empty strings for the rest, resets the scroll
 * position and opens dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio622068Closure18 implements java.lang.Runnable {
    Audio622068Closure18(Audio622068 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingInfoItem = null;
        owner.currentTask = null;
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio622068 owner;
    final AudioItem item;
}
