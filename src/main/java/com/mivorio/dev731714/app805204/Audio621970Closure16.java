/*
 * Forwards the metadata fetched for one item to the activity for display; on error code -3 or -1
 * it stores the failing url in mzLastBadHtml and ignores other codes.
 */
package com.mivorio.dev731714.app805204;

final class Audio621970Closure16 implements MetadataFetchTask.DownloadListener2 {
    final Audio621970 activity;
    final AudioItem item;
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        Audio621970.showStreamMetadata(activity, item, metadata);
    }
    @Override
    public final void onError(String url, int id) {
        if (id == -3) {
            activity.mzLastBadHtml = url;
        } else if (id == -1) {
            activity.mzLastBadHtml = url;
        }
    }

    Audio621970Closure16(Audio621970 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
