/*
 * Handles the track info result for one item: closes dialog 3, clears the pending item and current
 * task, fills the owner's info fields from the item and the TrackInfo, resets the scroll position
 * and opens dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio622068Closure17 implements com.mivorio.dev731714.app805204.TrackInfoCallback {
    Audio622068Closure17(Audio622068 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.pendingInfoItem = null;
        owner.infoTitle = item.title;
        // A null TrackInfo sets artist, album and year to empty strings, so values from a previous
        // item are not left behind.
        if(trackinfo != null) {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.currentTask = null;
        owner.showDialog(2);
    }

    final Audio622068 owner;
    final AudioItem item;
}
