/*
 * Passes metadata fetched for one item on to the activity's display helper, and records the
 * failing URL in the activity when a fetch errors.
 */
package com.mivorio.dev731714.app805204;

final class Audio621880Closure16 implements MetadataFetchTask.DownloadListener2 {
    final AudioItem item;
    final Audio621880 activity;

    Audio621880Closure16(Audio621880 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        Audio621880.showStreamMetadata(activity, item, metadata);
    }

    @Override
    public final void onError(String url, int response_code) {
        // Only response codes -3 and -1 record the URL as lastBadUrl; other errors are ignored.
        if (response_code == -3 || response_code == -1)
            activity.lastBadUrl = url;
    }
}
