/*
 * Forwards stream metadata for the captured item to Audio621913.showStreamMetadata. On error codes
 * -1 or -3 it keeps the message in lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev731714.app805204;

final class Audio621913Closure16 implements MetadataFetchTask.DownloadListener2
{
    final Audio621913 outer;
    final AudioItem item;
    
    Audio621913Closure16(final Audio621913 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        Audio621913.showStreamMetadata(this.outer, this.item, trackMetadata);
    }
    
    @Override
    public final void onError(final String message, final int code) {
        if (code == -3 || code == -1) {
            this.outer.lastBadHtml = message;
        }
    }
}
