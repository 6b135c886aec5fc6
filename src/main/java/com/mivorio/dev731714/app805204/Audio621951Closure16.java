/*
 * Receives download callbacks for one audio item on behalf of an Audio621951 activity. Error codes
 * -3 and -1 record the failing URL in the activity's failedStreamUrl, and other codes are ignored.
 * Metadata is handed, together with the item, to the activity's showStreamMetadata.
 */
package com.mivorio.dev731714.app805204;

final class Audio621951Closure16 implements DownloadListener2 {
    final Audio621951 activity;
    final AudioItem item;

    Audio621951Closure16(Audio621951 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String resourceUrl, int error) {
        if (error == -3 || error == -1) {
            this.activity.failedStreamUrl = resourceUrl;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        Audio621951.showStreamMetadata(this.activity, this.item, metadata);
    }
}
