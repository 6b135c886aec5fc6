/*
 * Shows the same track-info dialog as Audio621887Closure17 with only the item's title and
 * description, leaving artist, album, year and shoutcast empty.
 */
package com.mivorio.dev731714.app805204;

final class Audio621887Closure18 implements Runnable {
    final Audio621887 owner;
    final AudioItem item;

    Audio621887Closure18(Audio621887 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio621887.clearTrackInfoItem(this.owner);
        // Unlike Audio621887Closure17, the task is cleared before the fields are filled.
        Audio621887.clearTrackInfoTask(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio621887.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
