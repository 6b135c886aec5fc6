/*
 * Forwards a metadata fetch for one AudioItem to its Audio622068 owner: metadata goes to
 * showTrackInfo, and on error code -3 or -1 the failing url is stored in owner.lastBadHtml.
 */
package com.mivorio.dev731714.app805204;

final class Audio622068Closure16 implements MetadataFetchTask.DownloadListener2 {
    Audio622068Closure16(Audio622068 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(java.lang.String url, int code) {
        // Any other error code is ignored.
        if(code == -3 || code == -1)
            owner.lastBadHtml = url;
    }

    final Audio622068 owner;
    final AudioItem item;
}
