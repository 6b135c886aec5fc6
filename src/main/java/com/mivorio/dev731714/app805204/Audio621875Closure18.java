/*
 * Fallback that opens dialog 2 for an item with only its title and description. Artist, album,
 * genre and comment are blanked, and the stored item and task are cleared before the fields are
 * filled.
 */
package com.mivorio.dev731714.app805204;

final class Audio621875Closure18 implements Runnable {
    final Audio621875 activity;
    final AudioItem item;

    Audio621875Closure18(Audio621875 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio621875.clearTrackInfoItem(this.activity);
        Audio621875.clearTrackInfoTask(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audio621875.resetTrackInfoScroll(this.activity);
        this.activity.trackInfoLoaded = true;
        this.activity.showDialog(2);
    }
}
