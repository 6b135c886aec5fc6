/*
 * Passes fetched stream metadata to Audio621870.showStreamMetadata for the captured owner and
 * item.
 */
package com.mivorio.dev731714.app805204;

final class Audio621870Closure16 implements MetadataFetchTask.DownloadListener2 {
    final Audio621870 owner;
    final AudioItem item;

    Audio621870Closure16(Audio621870 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata result) {
        Audio621870.showStreamMetadata(this.owner, this.item, result);
    }

    @Override
    public final void onError(String url, int failCode) {
        // Only failure codes -3 and -1 record the URL in lastBadHtml; other codes are ignored.
        if (failCode == -3 || failCode == -1) {
            this.owner.lastBadHtml = url;
        }
    }
}
