/*
 * Handles a track-info result for one item: it removes dialog 3, fills the activity's info fields
 * from the item and the result, clears the pending item and task, and shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621874Closure17 implements TrackInfoCallback {
    final Audio621874 activity;
    final AudioItem item;

    Audio621874Closure17(final Audio621874 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio621874.clearTrackInfoItem(activity);
        activity.infoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and genre empty; title and URL
        // always come from the item.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoUrl = this.item.url;
        Audio621874.resetTrackInfoScroll(activity);
        activity.trackInfoUpdated = true;
        Audio621874.clearTrackInfoTask(activity);
        activity.showDialog(2);
    }
}
