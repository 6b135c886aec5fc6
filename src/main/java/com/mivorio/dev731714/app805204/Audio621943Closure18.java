/*
 * Shows track info for one item without a lookup result. It removes dialog 3, clears the pending
 * item and task, and takes the title and description from the item. It blanks the artist, album,
 * year and shoutcast fields, resets the scroll position to 0, and then shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621943Closure18 implements Runnable {
    final Audio621943 activity;
    final AudioItem item;

    Audio621943Closure18(Audio621943 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.pendingTrackItem = null;
        this.activity.pendingTask = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
