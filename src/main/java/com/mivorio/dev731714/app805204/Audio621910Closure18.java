/*
 * Fallback that shows track info without a lookup result: it removes dialog 3, clears the pending
 * item and task, fills in only the item's title and description, resets the scroll, and shows
 * dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621910Closure18 implements Runnable {
    final Audio621910 owner;
    final AudioItem item;

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTrackItem = null;
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio621910Closure18(Audio621910 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
