package com.mivorio.dev731714.app805204;

/**
 * Shows the track info dialog for an item after its info arrives.
 */
final class Audio621945Closure17 implements TrackInfoCallback {
    final Audio621945 this$0;
    final AudioItem val$item;

    Audio621945Closure17(Audio621945 audio621945, AudioItem audioItem) {
        this.this$0 = audio621945;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown so both are never open together.
        this.this$0.removeDialog(3);
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // Without track info the fields become empty strings rather than null, and title and
        // description still come from the item.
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
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.metadataTask = null;
        this.this$0.showDialog(2);
    }
}
