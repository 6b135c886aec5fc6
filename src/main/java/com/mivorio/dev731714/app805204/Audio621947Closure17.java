/*
 * Callback that fills the activity's track-info fields from the item and the returned info, clears
 * the pending item and task, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621947Closure17 implements TrackInfoCallback {
    final Audio621947 activity;
    final AudioItem item;

    Audio621947Closure17(Audio621947 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // With null info the artist, album and year are blank; the title and description still
        // come from the item.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTask = null;
        activity.showDialog(2);
    }
}
