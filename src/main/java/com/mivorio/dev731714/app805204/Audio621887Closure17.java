/*
 * When track info arrives for one AudioItem, this removes dialog 3, fills the owner's track-info
 * fields and shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621887Closure17 implements TrackInfoListener {
    final Audio621887 owner;
    final AudioItem item;

    Audio621887Closure17(Audio621887 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio621887.clearTrackInfoItem(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blank; the title and
        // description always come from the item, and shoutcast is always cleared.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio621887.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        Audio621887.clearTrackInfoTask(this.owner);
        this.owner.showDialog(2);
    }
}
