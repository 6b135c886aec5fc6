/*
 * Receives the track info for one item, closes dialog 3 and fills the activity's info fields.
 * Artist, album and genre come from the TrackInfo, or are blank when it is null; the title and
 * description come from the item. It then marks the info as loaded, clears the pending task and
 * opens dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621875Closure17 implements TrackInfoListener {
    final Audio621875 activity;
    final AudioItem item;

    Audio621875Closure17(Audio621875 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.activity.removeDialog(3);
        Audio621875.clearTrackInfoItem(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null result still opens the dialog, showing only the item's title and description.
        if (trackinfo != null) {
            this.activity.infoArtist = trackinfo.artist;
            this.activity.infoAlbum = trackinfo.album;
            this.activity.infoGenre = trackinfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audio621875.resetTrackInfoScroll(this.activity);
        this.activity.trackInfoLoaded = true;
        Audio621875.clearTrackInfoTask(this.activity);
        this.activity.showDialog(2);
    }
}
