/*
 * Handles a track-info lookup for one AudioItem by closing dialog 3, filling the owner's info
 * fields and the item's start flag, then opening dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621919Closure17 implements TrackInfoCallback {
    final Audio621919 owner;
    final AudioItem item;

    Audio621919Closure17(Audio621919 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio621919.clearTrackInfoItem(owner);
        owner.infoTitle = item.title;

        // A null result still opens the dialog, showing the item's title with empty artist, album
        // and year.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        }
        else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }

        // The comment field is always cleared, whatever the lookup returned.
        owner.infoComment = "";
        owner.infoShouldStart = item.shouldStart;
        Audio621919.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Audio621919.clearTrackInfoTask(owner);
        owner.showDialog(2);
    }
}
