/*
 * Handles a track info lookup for one item. It removes dialog 3, clears the activity's pending
 * item and task, and sets the activity's track info fields. The title and description come from
 * the item, and artist, album and year come from the result. It then resets the scroll position
 * and shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621943Closure17 implements TrackInfoCallback {
    final Audio621943 activity;
    final AudioItem item;

    Audio621943Closure17(Audio621943 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so the dialog does not show values left
        // from an earlier track.
        if(trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingTask = null;
        this.activity.showDialog(2);
    }
}
