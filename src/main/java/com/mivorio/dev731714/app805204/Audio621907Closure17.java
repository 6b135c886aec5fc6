package com.mivorio.dev731714.app805204;

final class Audio621907Closure17 implements TrackInfoCallback {
    final Audio621907 this$0;
    final AudioItem item;

    Audio621907Closure17(Audio621907 audio, AudioItem item) {
        this$0 = audio;
        this.item = item;
    }

    /**
     * Dialog 3 is closed before dialog 2 is shown, and missing track info leaves the artist, album
     * and year fields empty.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Audio621907.clearTrackInfoItem(this$0);
        this$0.infoTitle = item.title;
        if (trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        // The Shoutcast field is always cleared because this dialog is only for track info.
        this$0.infoShoutcast = "";
        this$0.infoDescription = item.description;
        Audio621907.resetTrackInfoScroll(this$0);
        this$0.showingTrackInfo = true;
        Audio621907.clearTrackInfoTask(this$0);
        this$0.showDialog(2);
    }
}
