/*
 * Listener for one AudioItem's metadata fetch: metadata goes to Audio621910.showStreamMetadata
 * with the owner and item, and an error may keep its HTML on the owner.
 */
package com.mivorio.dev731714.app805204;

final class Audio621910Closure16 implements MetadataFetchTask.DownloadListener2 {
    final Audio621910 owner;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        Audio621910.showStreamMetadata(owner, item, trackMetadata);
    }

    @Override
    public final void onError(String html, int rc) {
        // Error codes other than -3 and -1 leave owner.lastHtml unchanged.
        if ((rc == -3) || (rc == -1))
            owner.lastHtml = html;
    }

    Audio621910Closure16(Audio621910 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
