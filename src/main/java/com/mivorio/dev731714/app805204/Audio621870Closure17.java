package com.mivorio.dev731714.app805204;

/**
 * Shows the track info dialog once metadata arrives, using the item's own title and description.
 */
final class Audio621870Closure17 implements TrackInfoCallback {
    final /* synthetic */ Audio621870 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio621870Closure17(Audio621870 audio621870, AudioItem audioItem) {
        this.this$0 = audio621870;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audio621870.clearTrackInfoItem(this.this$0);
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
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio621870.resetTrackInfoScroll(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio621870.clearTrackInfoTask(this.this$0);
        this.this$0.showDialog(2);
    }
}
