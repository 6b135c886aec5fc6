/*
 * Passes a metadata fetch result for a tapped audio item to the activity. Metadata is shown for
 * that item, and on result -3 or -1 the returned HTML is kept in the activity's lastBadHtml; other
 * results are ignored.
 */
package com.mivorio.dev731714.app805204;

final class Audio622034Closure16 implements MetadataFetchTask.DownloadListener2 {
    final Audio622034 activity;
    final AudioItem tappedAudioItem;

    Audio622034Closure16(Audio622034 activity, AudioItem tappedAudioItem) {
        this.activity = activity;
        this.tappedAudioItem = tappedAudioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackInfo) {
        this.activity.showTrackInfo(this.tappedAudioItem, trackInfo);
    }

    @Override
    public final void onError(String html, int result) {
        if (result == -3 || result == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
