/*
 * Closes dialog 3 and opens dialog 2 with only the item's title and start flag; artist, album,
 * year and comment are empty, as when Closure17 gets a null track info.
 */
package com.mivorio.dev731714.app805204;

final class Audio621919Closure18 implements Runnable {
    final Audio621919 owner;
    final AudioItem item;

    Audio621919Closure18(Audio621919 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio621919.clearTrackInfoItem(owner);
        Audio621919.clearTrackInfoTask(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";

        owner.infoShouldStart = item.shouldStart;
        Audio621919.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
