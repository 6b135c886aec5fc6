/*
 * Fills the activity's track-info fields for one item from a lookup result, then removes dialog 3,
 * clears the pending item and task, and shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621903Closure17 implements TrackInfoCallback {
    final Audio621903 activity;
    final AudioItem item;

    Audio621903Closure17(Audio621903 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        Audio621903.clearTrackInfoItem(activity);
        activity.trackTitle = item.title;
        // A null result still opens the dialog: artist, album and year are blank, while title and
        // description always come from the item.
        if(trackInfo != null)
        {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackComment = "";
        activity.trackDescription = item.description;
        Audio621903.resetTrackInfoScroll(activity);
        activity.trackInfoLoaded = true;
        Audio621903.clearTrackInfoTask(activity);
        activity.showDialog(2);
    }
}
