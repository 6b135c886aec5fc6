/*
 * Callback for a track-info request: it removes dialog 3, clears the pending item and info task,
 * fills the owner's track-info fields from the item and the result, then shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621910Closure17 implements TrackInfoCallback {
    final Audio621910 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // With no result, artist, album and year are set to empty strings, so only the item's
        // title and description have content.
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
        // The scroll position is reset so the new info opens at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.infoTask = null;
        owner.showDialog(2);
    }

    Audio621910Closure17(Audio621910 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
