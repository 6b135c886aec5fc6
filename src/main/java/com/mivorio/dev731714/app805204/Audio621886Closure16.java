/*
 * Listener that passes the metadata fetched for one item to Audio621886.showStreamMetadata, and on
 * an error keeps the given HTML in the owner's lastHtml.
 */
package com.mivorio.dev731714.app805204;

final class Audio621886Closure16 implements MetadataFetchTask.DownloadListener2 {
    final Audio621886 owner;
    final AudioItem   item;

    Audio621886Closure16(Audio621886 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata info) {
        Audio621886.showStreamMetadata(owner, item, info);
    }

    @Override
    public final void onError(String html, int audioAdId) {
        // Only codes -3 and -1 store the HTML; any other code drops it.
        if (audioAdId==-3 || audioAdId==-1) {
            owner.lastHtml = html;
        }
    }
}
