package com.mivorio.dev731714.app805204;

final class Audio621899Closure17 implements TrackInfoListener {
    final AudioItem val$item;
    final Audio621899 this$0;

    Audio621899Closure17(Audio621899 this$0, AudioItem paramAudioItem) {
        this.this$0 = this$0;
        this.val$item = paramAudioItem;
    }

    /**
     * Replaces dialog 3 with the track-info dialog 2 for this item, filling empty strings when no
     * details were found.
     */
    @Override
    public final void onTrackDetails(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio621899.clearTrackInfoItem(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Shoutcast info does not apply to a single track, so it is always cleared.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio621899.resetTrackInfoScroll(this.this$0);
        // Set before showDialog so the dialog is built in the track-info state.
        this.this$0.showingTrackInfo = true;
        Audio621899.clearTrackInfoTask(this.this$0);
        this.this$0.showDialog(2);
    }
}
