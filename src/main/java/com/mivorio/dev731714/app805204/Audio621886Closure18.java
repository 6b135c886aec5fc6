/*
 * Runnable that shows dialog 2 with only the item's title and description, after it closes dialog
 * 3 and clears the pending item and metadata task. Every other track-info field is set to empty.
 */
package com.mivorio.dev731714.app805204;

final class Audio621886Closure18 implements Runnable {
    final Audio621886 owner;
    final AudioItem   item;

    Audio621886Closure18(Audio621886 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTrackItem = null;
        owner.metadataTask = null;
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
