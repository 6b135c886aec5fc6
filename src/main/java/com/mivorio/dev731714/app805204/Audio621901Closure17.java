package com.mivorio.dev731714.app805204;

final class Audio621901Closure17 implements TrackInfoCallback {
    final Audio621901 this$0;
    final AudioItem val$item;
    
    Audio621901Closure17(final Audio621901 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // The progress dialog (3) is removed before the info fields are filled.
        this.this$0.removeDialog(3);
        Audio621901.clearTrackInfoItem(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result blanks artist, album and year so values left over from an earlier track
        // are not shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio621901.resetTrackInfoScroll(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio621901.clearTrackInfoTask(this.this$0);
        // All fields are set before dialog 2 is shown because that dialog reads them when it
        // opens.
        this.this$0.showDialog(2);
    }
}
