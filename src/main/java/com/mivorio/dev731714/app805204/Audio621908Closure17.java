/*
 * Callback for a track-info lookup on one AudioItem. It closes dialog 3, clears pendingItem and
 * infoTask, and fills the owner's track-info fields: the item supplies the title and description,
 * and trackInfo supplies artist, album and year. It then resets the scroll position and shows
 * dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621908Closure17 implements TrackInfoCallback {
    final Audio621908 owner;
    final AudioItem item;

    Audio621908Closure17(Audio621908 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with the detail fields blanked so values from a
        // previous item are not shown.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.infoTask = null;
        owner.showDialog(2);
    }
}
