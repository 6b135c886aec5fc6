/*
 * Callback that, once track info arrives for the captured item, fills the activity's info fields,
 * resets the info scroll position, clears the pending item and task, then replaces dialog 3 with
 * dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621923Closure17 implements TrackInfoCallback {
    final Audio621923 outer;
    final AudioItem item;

    Audio621923Closure17(Audio621923 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.pendingItem = null;
        outer.infoTitle = item.title;
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.currentTask = null;
        outer.showDialog(2);
    }
}
