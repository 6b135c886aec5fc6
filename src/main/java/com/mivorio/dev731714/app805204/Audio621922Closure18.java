/*
 * Runnable that opens dialog 2 with only the item's title and description, leaving artist, album,
 * year and shoutcast empty, after closing dialog 3 and clearing the pending item and task.
 */
package com.mivorio.dev731714.app805204;

final class Audio621922Closure18 implements Runnable {
    final Audio621922 audio;
    final AudioItem item;

    Audio621922Closure18(Audio621922 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.pendingTrackInfoItem = null;
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Resets the scroll so the dialog starts at the top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
