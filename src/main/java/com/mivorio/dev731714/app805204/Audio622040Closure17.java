/*
 * Handles a finished track info lookup for one AudioItem by filling the activity's track info
 * fields and switching dialogs. It closes dialog 3 and copies the title and source from the item.
 * Artist, album and genre come from the result, and are blanked when the result is null. It then
 * marks the data ready and opens dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio622040Closure17 implements TrackInfoCallback {
    final Audio622040 activity;
    final AudioItem item;

    Audio622040Closure17(final Audio622040 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.activity.removeDialog(3);
        Audio622040.clearTrackInfoItem(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoGenre = info.genre;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoGenre = "";
        }
        this.activity.trackInfoExtra = "";
        this.activity.trackInfoSource = this.item.source;
        Audio622040.resetTrackInfoScroll(this.activity);
        this.activity.trackInfoReady = true;
        Audio622040.clearTrackInfoTask(this.activity);
        this.activity.showDialog(2);
    }
}
