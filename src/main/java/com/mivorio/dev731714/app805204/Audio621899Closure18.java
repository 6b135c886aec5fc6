package com.mivorio.dev731714.app805204;

/**
 * Fallback that shows dialog 2 with only the item's title and description, clearing every other
 * field.
 */
final class Audio621899Closure18 implements Runnable {
    final AudioItem val$item;
    final Audio621899 this$0;

    Audio621899Closure18(Audio621899 this$0, AudioItem paramAudioItem) {
        this.this$0 = this$0;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio621899.clearTrackInfoItem(this.this$0);
        Audio621899.clearTrackInfoTask(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio621899.resetTrackInfoScroll(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
