package com.mivorio.dev731714.app805204;

final class Audio621901Closure16 implements MetadataFetchTask.ResultListener {
    final Audio621901 this$0;
    final AudioItem val$item;

    Audio621901Closure16(final Audio621901 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final TrackMetadata trackData) {
        // A successful fetch passes the item and its metadata back to the activity.
        Audio621901.showStreamMetadata(this.this$0, this.val$item, trackData);
    }
    
    @Override
    public final void onError(final String html, final int errCode) {
        // Only error codes -3 and -1 keep the returned HTML; other errors are dropped.
        if (errCode == -3 || errCode == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
