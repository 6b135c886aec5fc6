/*
 * Forwards metadata-fetch results for one item to its Audio621945. Metadata goes to
 * showStreamMetadata, the HTML is kept in owner.lastHtml only for error codes -3 and -1, and any
 * other error is ignored.
 */
package com.mivorio.dev731714.app805204;

final class Audio621945Closure16 implements MetadataFetchTask.DownloadListener2 {
    final Audio621945 owner;
    final AudioItem item;

    Audio621945Closure16(Audio621945 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        Audio621945.showStreamMetadata(this.owner, this.item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastHtml = html;
        }
    }
}
