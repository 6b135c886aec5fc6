package com.mivorio.dev731714.app805204;

/**
 * Fills the track-info fields from the result and shows dialog 2. When the info is null, the
 * artist, album and year fields are set to empty strings so no stale values from an earlier track
 * remain.
 */
final class Audio622034Closure17 implements TrackInfoListener {
    final Audio622034 activity;
    final AudioItem tappedAudioItem;

    Audio622034Closure17(Audio622034 audio622034, AudioItem audioItem) {
        this.activity = audio622034;
        this.tappedAudioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio622034.access$5300(this.activity);
        this.activity.trackInfoTitle = this.tappedAudioItem.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.tappedAudioItem.description;
        Audio622034.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        Audio622034.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
