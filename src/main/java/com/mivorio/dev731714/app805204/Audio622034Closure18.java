/*
 * Shows the track-info dialog for the tapped item without any lookup result. It removes dialog 3,
 * clears pendingItem and currentTask, and takes the title and description from the item. It then
 * blanks artist, album, year and the shoutcast field, resets the scroll to the top and shows
 * dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio622034Closure18 implements Runnable {
    final Audio622034 activity;
    final AudioItem tappedAudioItem;

    Audio622034Closure18(Audio622034 activity, AudioItem tappedAudioItem) {
        this.activity = activity;
        this.tappedAudioItem = tappedAudioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.pendingItem = null;
        this.activity.currentTask = null;
        this.activity.trackInfoTitle = this.tappedAudioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.tappedAudioItem.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
