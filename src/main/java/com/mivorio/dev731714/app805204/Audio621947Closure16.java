/*
 * A metadata download listener bound to an activity and an item. Results go to
 * Audio621947.showStreamMetadata; on error codes -3 or -1 the failing URL is stored in the
 * activity's lastBadHtml.
 */
package com.mivorio.dev731714.app805204;

final class Audio621947Closure16 implements MetadataFetchTask.DownloadListener2 {
    final Audio621947 activity;
    final AudioItem item;

    Audio621947Closure16(Audio621947 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata result) {
        Audio621947.showStreamMetadata(activity, item, result);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == -3 || code == -1) {
            activity.lastBadHtml = url;
        }
    }
}
