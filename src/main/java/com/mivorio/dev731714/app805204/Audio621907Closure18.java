/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3 and clearing
 * the pending item and task.
 */
package com.mivorio.dev731714.app805204;

final class Audio621907Closure18 implements Runnable {
    final Audio621907 owner;
    final AudioItem item;

    Audio621907Closure18(Audio621907 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio621907.clearTrackInfoItem(owner);
        Audio621907.clearTrackInfoTask(owner);
        owner.infoTitle = item.title;
        // Every field that track info would fill is blanked, so nothing from an earlier track is
        // shown.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Audio621907.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
