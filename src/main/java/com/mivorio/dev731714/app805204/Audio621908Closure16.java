/*
 * Listener for a metadata fetch for one AudioItem. Metadata is forwarded to
 * Audio621908.showStreamMetadata with the owner and the item. On an error with result -3 or -1,
 * the returned html is stored in owner.lastHtml, and other error codes are ignored.
 */
package com.mivorio.dev731714.app805204;

final class Audio621908Closure16 implements MetadataFetchTask.DownloadListener2 {
    final Audio621908 owner;
    final AudioItem item;

    Audio621908Closure16(Audio621908 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        Audio621908.showStreamMetadata(owner, item, metadata);
    }

    @Override
    public final void onError(String html, int result) {
        if (result == -3 || result == -1) {
            owner.lastHtml = html;
        }
    }
}
