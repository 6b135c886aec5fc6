/*
 * Shows the track info dialog for one item with only its title and description: it removes dialog
 * 3, clears the stored item and task, empties the artist, album, year and shoutcast fields, resets
 * the scroll and shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621969Closure18 implements Runnable {
    final Audio621969 outer;
    final AudioItem item;

    Audio621969Closure18(Audio621969 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio621969.clearTrackInfoItem(outer);
        Audio621969.clearTrackInfoTask(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio621969.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
