package com.mivorio.dev731714.app805204;

final class Audio621907Closure18 implements Runnable {
    final Audio621907 this$0;
    final AudioItem item;

    Audio621907Closure18(Audio621907 audio, AudioItem item) {
        this$0 = audio;
        this.item = item;
    }

    /**
     * Fallback with no track info: the dialog shows only the item's title and description.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio621907.clearTrackInfoItem(this$0);
        Audio621907.clearTrackInfoTask(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoShoutcast = "";
        this$0.infoDescription = item.description;
        Audio621907.resetTrackInfoScroll(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
