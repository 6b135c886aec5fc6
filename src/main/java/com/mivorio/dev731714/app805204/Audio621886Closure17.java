/*
 * Callback that closes dialog 3, clears the pending item and metadata task, and fills the owner's
 * track-info fields from the item and the result. It then shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621886Closure17 implements TrackInfoCallback {
    final Audio621886 owner;
    final AudioItem   item;

    Audio621886Closure17(Audio621886 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens dialog 2. Artist, album and year are then set to empty
        // strings, not left over from an earlier item.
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
        owner.metadataTask = null;
        owner.showDialog(2);
    }
}
