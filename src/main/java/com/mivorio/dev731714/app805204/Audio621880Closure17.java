/*
 * Takes track info for one item, closes dialog 3, fills the activity's track-info fields, then
 * shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621880Closure17 implements TrackInfoCallback {
    final AudioItem item;
    final Audio621880 activity;

    Audio621880Closure17(Audio621880 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist =  "";
            activity.trackInfoAlbum =  "";
            activity.trackInfoYear =  "";
        }
        // The Shoutcast text and scroll position are reset, and infoTask is cleared, for every
        // result.
        activity.trackInfoShoutcast =  "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo =  true;
        activity.infoTask = null;
        activity.showDialog(2);
    }
}
