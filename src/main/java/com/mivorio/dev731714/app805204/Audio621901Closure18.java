package com.mivorio.dev731714.app805204;

final class Audio621901Closure18 implements Runnable {
    final Audio621901 this$0;
    final AudioItem val$item;
    
    Audio621901Closure18(final Audio621901 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        // This fallback shows only the item's own title and description, with every looked-up
        // field blank.
        this.this$0.removeDialog(3);
        Audio621901.clearTrackInfoItem(this.this$0);
        Audio621901.clearTrackInfoTask(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio621901.resetTrackInfoScroll(this.this$0);
        this.this$0.showingTrackInfo = true;
        // The order matches the callback path: fields first, then the dialog that reads them.
        this.this$0.showDialog(2);
    }
}
