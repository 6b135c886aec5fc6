/*
 * Runnable that shows dialog 2 for the captured item with only its title and description, blanking
 * the other info fields, after removing dialog 3.
 */
package com.mivorio.dev731714.app805204;

final class Audio621923Closure18 implements Runnable {
    final Audio621923 outer;
    final AudioItem item;

    Audio621923Closure18(Audio621923 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.pendingItem = null;
        outer.currentTask = null;
        outer.infoTitle = item.title;
        // These are the same empty values Audio621923Closure17 sets when it receives no track
        // info.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
