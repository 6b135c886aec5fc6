package com.mivorio.dev731714.app805204;

/**
 * Shows dialog 2 using only the item's title and description, with artist, album, year and comment
 * blank, after removing dialog 3 and clearing the pending item and task.
 */
final class Audio621903Closure18 implements Runnable {
    final Audio621903 activity;
    final AudioItem item;

    Audio621903Closure18(Audio621903 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio621903.clearTrackInfoItem(activity);
        Audio621903.clearTrackInfoTask(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackDescription = item.description;
        Audio621903.resetTrackInfoScroll(activity);
        activity.trackInfoLoaded = true;
        activity.showDialog(2);
    }
}
