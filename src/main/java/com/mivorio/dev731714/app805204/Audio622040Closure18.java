/*
 * Fallback for an AudioItem without track info. It closes dialog 3 and opens dialog 2 with only
 * the item's title and source; artist, album, genre and extra are left blank.
 */
package com.mivorio.dev731714.app805204;

final class Audio622040Closure18 implements Runnable {
    final Audio622040 activity;
    final AudioItem item;

    Audio622040Closure18(final Audio622040 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio622040.clearTrackInfoItem(this.activity);
        Audio622040.clearTrackInfoTask(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoGenre = "";
        this.activity.trackInfoExtra = "";
        this.activity.trackInfoSource = this.item.source;
        Audio622040.resetTrackInfoScroll(this.activity);
        // As in the lookup callback, the ready flag is set before dialog 2 is shown.
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
