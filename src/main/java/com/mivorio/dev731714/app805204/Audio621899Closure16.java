/*
 * Listens to a metadata fetch for one item: track info is passed to the owner's
 * showStreamMetadata, and when the status reason is -3 or -1 the HTML content is kept in
 * owner.lastBadHtml.
 */
package com.mivorio.dev731714.app805204;

final class Audio621899Closure16 implements MetadataFetchTask.ResultListener {
    final AudioItem item;
    final Audio621899 owner;

    Audio621899Closure16(Audio621899 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        Audio621899.showStreamMetadata(this.owner, this.item, trackInfo2);
    }

    @Override
    public final void onStatusChanged(String htmlContent, int reason) {
        if (reason == -3 || reason == -1) {
            this.owner.lastBadHtml = htmlContent;
        }
    }
}
