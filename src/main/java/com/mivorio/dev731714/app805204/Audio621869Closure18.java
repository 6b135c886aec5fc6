/*
 * Shows dialog 2 for one item without fetched details: dialog 3 is removed, the stored item and
 * task are cleared, artist, album, year and shoutcast are set empty, and the title and description
 * come from the item.
 */
package com.mivorio.dev731714.app805204;

final class Audio621869Closure18 implements Runnable {
    final Audio621869 audio;
    final AudioItem item;

    Audio621869Closure18(Audio621869 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio621869.clearTrackInfoItem(this.audio);
        // Here clearTrackInfoTask runs before the fields are filled in; in Audio621869Closure17 it runs
        // after them.
        Audio621869.clearTrackInfoTask(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio621869.resetTrackInfoScroll(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
