/*
 * Listener that passes fetched stream metadata for one captured item to the Audio621923 activity,
 * and keeps the returned page for some errors.
 */
package com.mivorio.dev731714.app805204;

final class Audio621923Closure16 implements MetadataFetchTask.DownloadListener2 {
    final Audio621923 outer;
    final AudioItem item;

    Audio621923Closure16(Audio621923 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // The activity is passed explicitly because this is a separate class.
        Audio621923.showStreamMetadata(outer, item, metadata);
    }

    @Override
    public final void onError(String html, int error) {
        // Keep the returned page only for error codes -3 and -1
        if (error == -3 || error == -1) {
            outer.lastBadHtml = html;
        }
    }
}
