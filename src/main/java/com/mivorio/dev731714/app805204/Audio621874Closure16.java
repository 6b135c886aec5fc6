/*
 * Receives metadata-fetch callbacks for one item: loaded metadata is shown for that item on the
 * activity, and some result codes record the URL.
 */
package com.mivorio.dev731714.app805204;

final class Audio621874Closure16 implements MetadataFetchTask.DownloadListener2 {
    final Audio621874 activity;
    final AudioItem item;

    Audio621874Closure16(Audio621874 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata meta) {
        Audio621874.showStreamMetadata(activity, item, meta);
    }

    @Override
    public final void onFinished(String url, int result) {
        // Only result codes -3 and -1 store the URL in failedUrl; any other code leaves it
        // unchanged.
        if (result == -3 || result == -1) {
            activity.failedUrl = url;
        }
    }
}
