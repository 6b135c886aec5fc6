/*
 * Passes a metadata download result to Audio621975: loaded metadata is shown for the captured
 * item, and an error message is kept only for some codes.
 */
package com.mivorio.dev731714.app805204;

final class Audio621975Closure16 implements MetadataFetchTask.DownloadListener2 {
    final Audio621975 outer;
    final AudioItem item;

    Audio621975Closure16(Audio621975 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        Audio621975.showStreamMetadata(outer, item, metadata);
    }

    @Override
    public final void onLoadError(String msg, int errorCode) {
        // Only codes -3 and -1 record the message; other error codes are dropped.
        if (errorCode == -3 || errorCode == -1) {
            outer.lastMetadataError = msg;
        }
    }
}
