/*
 * Handles a track-info result for one item: it removes dialog 3, fills the activity's info fields,
 * and shows dialog 2. Title and location always come from the item, and the comment is always
 * blank. Artist, album and genre come from the result, or are blank when the result is null.
 */
package com.mivorio.dev731714.app805204;

final class Audio621951Closure17 implements TrackInfoCallback {
    final Audio621951 activity;
    final AudioItem item;

    Audio621951Closure17(Audio621951 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio621951.clearTrackInfoItem(this.activity);
        this.activity.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.location;
        Audio621951.resetTrackInfoScroll(this.activity);
        this.activity.hasTrackInfo = true;
        Audio621951.clearTrackInfoTask(this.activity);
        this.activity.showDialog(2);
    }
}
