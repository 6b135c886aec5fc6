/*
 * Runnable that shows the track-info dialog without any lookup result. It closes dialog 3, clears
 * pendingItem and infoTask, takes the title and description from the item, and sets every other
 * detail field to empty before showing dialog 2 from the top.
 */
package com.mivorio.dev731714.app805204;

final class Audio621908Closure18 implements Runnable {
    final Audio621908 owner;
    final AudioItem item;

    Audio621908Closure18(Audio621908 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingItem = null;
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
}
