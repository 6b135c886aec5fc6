/*
 * Receives the result of a metadata fetch for one audio item: metadata is passed with the activity
 * and item to Audio621943.showStreamMetadata, and on error type -3 or -1 the returned HTML is
 * stored in the activity's lastBadHtml, while other error types are ignored.
 */
package com.mivorio.dev731714.app805204;

final class Audio621943Closure16 implements MetadataFetchTask.DownloadListener2 {
    final Audio621943 activity;
    final AudioItem item;

    Audio621943Closure16(Audio621943 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        Audio621943.showStreamMetadata(this.activity, this.item, trackMetadata);
    }

    @Override
    public final void onError(String html, int errorType) {
        if(errorType == -3 || errorType == -1)
            this.activity.lastBadHtml = html;
    }
}
