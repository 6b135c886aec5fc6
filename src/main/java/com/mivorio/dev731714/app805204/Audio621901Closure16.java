/*
 * Forwards a fetched TrackMetadata to the owner's static showStreamMetadata with the bound item;
 * on error it keeps the returned html only for codes -3 and -1.
 */
package com.mivorio.dev731714.app805204;

final class Audio621901Closure16 implements MetadataFetchTask.ResultListener {
    final Audio621901 owner;
    final AudioItem item;

    Audio621901Closure16(final Audio621901 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackMetadata trackData) {
        Audio621901.showStreamMetadata(this.owner, this.item, trackData);
    }
    
    @Override
    public final void onError(final String html, final int errCode) {
        // Any other error code is ignored and leaves lastBadHtml unchanged.
        if (errCode == -3 || errCode == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
