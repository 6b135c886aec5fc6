/*
 * Fills the owner's track-info fields for one item from a TrackInfo lookup, then removes dialog 3
 * and shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621945Closure17 implements TrackInfoCallback {
    final Audio621945 owner;
    final AudioItem item;

    Audio621945Closure17(Audio621945 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result leaves the artist, album and year as empty strings, so the dialog shows
        // blanks instead of stale values.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared and the scroll resets to the top, because this
        // path shows no stream data.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        // Clearing the task reference marks the lookup as finished for the owner.
        this.owner.metadataTask = null;
        this.owner.showDialog(2);
    }
}
