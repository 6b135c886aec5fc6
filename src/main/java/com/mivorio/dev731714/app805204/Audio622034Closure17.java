/*
 * When a TrackInfo lookup completes, fills the activity's track-info fields for the tapped item
 * and shows dialog 2, after removing dialog 3 and clearing pendingItem and currentTask. Title and
 * description always come from the item. Artist, album and year come from the lookup, or are blank
 * strings when it returns null.
 */
package com.mivorio.dev731714.app805204;

final class Audio622034Closure17 implements TrackInfoCallback {
    final Audio622034 activity;
    final AudioItem tappedAudioItem;

    Audio622034Closure17(Audio622034 activity, AudioItem tappedAudioItem) {
        this.activity = activity;
        this.tappedAudioItem = tappedAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.tappedAudioItem.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.tappedAudioItem.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.currentTask = null;
        this.activity.showDialog(2);
    }
}
