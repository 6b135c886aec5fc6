/*
 * Forwards metadata fetch results for one audio item to Audio622042: metadata goes to
 * showStreamMetadata. On error, the URL is kept in lastFetchError only for codes -1 and -3; other
 * codes are ignored.
 */
package com.mivorio.dev731714.app805204;

final class Audio622042Closure16 implements MetadataFetchTask.DownloadListener2 {
    final Audio622042 outer;
    final AudioItem audioItem;
    Audio622042Closure16(final Audio622042 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        Audio622042.showStreamMetadata(this.outer, this.audioItem, trackMetadata);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        if (code == -3 || code == -1) {
            this.outer.lastFetchError = url;
        }
    }
}
