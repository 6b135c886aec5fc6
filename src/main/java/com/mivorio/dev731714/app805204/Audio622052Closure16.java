/*
 * Relays a metadata fetch for one AudioItem to Audio622052.showStreamMetadata and, on error, may
 * store the failing URL in outer.lastUrl.
 */
package com.mivorio.dev731714.app805204;

final class Audio622052Closure16 implements MetadataFetchTask.DownloadListener2 {
    final Audio622052 outer;
    final AudioItem item;

    Audio622052Closure16(final Audio622052 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        Audio622052.showStreamMetadata(outer, item, trackMetadata);
    }

    @Override
    public final void onError(final String currentUrl, final int resultCode) {
        // Only result codes -3 and -1 record the URL; any other code is ignored.
        if (resultCode == -3 || resultCode == -1) {
            outer.lastUrl = currentUrl;
        }
    }
}
