package com.mivorio.dev731714.app805204;

/**
 * Shows the track info dialog with only the item's title and description and blanks the other
 * fields.
 */
final class Audio621870Closure18 implements Runnable {
    final /* synthetic */ Audio621870 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio621870Closure18(Audio621870 audio621870, AudioItem audioItem) {
        this.this$0 = audio621870;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio621870.clearTrackInfoItem(this.this$0);
        Audio621870.clearTrackInfoTask(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio621870.resetTrackInfoScroll(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
