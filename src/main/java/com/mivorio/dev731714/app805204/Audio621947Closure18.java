/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description.
 * All other track-info fields are blanked and the scroll position is reset to the top.
 */
package com.mivorio.dev731714.app805204;

final class Audio621947Closure18 implements Runnable {
    final Audio621947 activity;
    final AudioItem item;

    Audio621947Closure18(Audio621947 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.pendingTask = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
