package com.mivorio.dev731714.app805204;

/**
 * Shows the track info dialog with only the title and description, clearing every other field to
 * empty strings.
 */
final class Audio621880Closure18 implements Runnable {
    final AudioItem item;
    final Audio621880 activity;

    Audio621880Closure18(Audio621880 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The same steps as in Closure17, but infoTask is cleared here before the fields are
        // set rather than after.
        activity.trackInfoItem = null;
        activity.infoTask = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist =  "";
        activity.trackInfoAlbum =  "";
        activity.trackInfoYear =  "";
        activity.trackInfoShoutcast =  "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo =  true;
        activity.showDialog(2);
    }
}
