/*
 * Forwards metadata-fetch results for one item to the owner's static showStreamMetadata, passing
 * that item along with the received metadata.
 */
package com.mivorio.dev731714.app805204;

final class Audio621955Closure16 implements MetadataFetchTask.DownloadListener2 {
    final Audio621955 owner;

    final AudioItem item;

    Audio621955Closure16(final Audio621955 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onMetadata(final TrackMetadata trackMetadata) {
        Audio621955.showStreamMetadata(this.owner, this.item, trackMetadata);
    }

    @Override
    public void onError(final String url, final int code) {
        // Keep the response text for these error codes.
        if (code == -3 || code == -1) {
            // Only codes -3 and -1 store the URL in lastBadHtml; other codes leave it unchanged.
            this.owner.lastBadHtml = url;
        }
    }
}
