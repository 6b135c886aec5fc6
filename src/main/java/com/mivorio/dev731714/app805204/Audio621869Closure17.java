/*
 * Fills the track-info fields of Audio621869 from a fetched TrackInfo for one item, then swaps
 * dialog 3 for dialog 2. The title and description always come from the item, while artist, album
 * and year come from trackInfo or become empty strings when it is null. The shoutcast field is
 * always cleared, and showingTrackInfo is set before the dialog is shown.
 */
package com.mivorio.dev731714.app805204;

final class Audio621869Closure17 implements TrackInfoListener {
    final Audio621869 audio;
    final AudioItem item;

    Audio621869Closure17(Audio621869 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio621869.clearTrackInfoItem(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio621869.resetTrackInfoScroll(this.audio);
        this.audio.showingTrackInfo = true;
        Audio621869.clearTrackInfoTask(this.audio);
        this.audio.showDialog(2);
    }
}
