package com.mivorio.dev731714.app805204;

/**
 * Shows the track info dialog for the item with only its title and description, leaving artist,
 * album and year empty.
 */
final class Audio621945Closure18 implements Runnable {
    final Audio621945 this$0;
    final AudioItem val$item;

    Audio621945Closure18(Audio621945 audio621945, AudioItem audioItem) {
        this.this$0 = audio621945;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Performs the same sequence as the track info callback, except metadataTask is cleared before
        // the fields are set.
        this.this$0.removeDialog(3);
        this.this$0.pendingItem = null;
        this.this$0.metadataTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
