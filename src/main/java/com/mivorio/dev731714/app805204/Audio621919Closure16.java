/*
 * Receives a metadata fetch result for one AudioItem, passing metadata to
 * Audio621919.showStreamMetadata; an error message is stored on the owner only for codes -3 and
 * -1, and other codes are dropped.
 */
package com.mivorio.dev731714.app805204;

final class Audio621919Closure16 implements MetadataFetchTask.DownloadListener2 {
    final Audio621919 owner;
    final AudioItem item;

    Audio621919Closure16(Audio621919 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata m) {
        Audio621919.showStreamMetadata(owner, item, m);
    }

    @Override
    public final void onError(String errMsg, int errCode) {
        if (errCode == -3 || errCode == -1) {
            owner.metadataError = errMsg;
        }
    }
}
