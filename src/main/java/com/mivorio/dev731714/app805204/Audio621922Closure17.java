/*
 * Callback for a track-info lookup that closes dialog 3, copies the item's title and description
 * plus any artist, album and year into the activity's track-info fields, and then opens dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621922Closure17 implements TrackInfoCallback {
    final Audio621922 audio;
    final AudioItem item;

    Audio621922Closure17(Audio621922 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.pendingTrackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // Empty strings are written when there is no result, so values from a track shown earlier
        // do not carry into dialog 2.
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
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.trackInfoTask = null;
        this.audio.showDialog(2);
    }
}
