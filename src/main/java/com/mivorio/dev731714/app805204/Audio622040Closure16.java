/*
 * Receives the result of a stream metadata fetch for one AudioItem and hands it back to the
 * Audio622040 activity. Metadata goes to the activity's display routine, and certain errors are
 * kept on the activity.
 */
package com.mivorio.dev731714.app805204;

final class Audio622040Closure16 implements MetadataFetchTask.DownloadListener2 {
    final Audio622040 activity;
    final AudioItem item;

    Audio622040Closure16(final Audio622040 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        Audio622040.showStreamMetadata(this.activity, this.item, metadata);
    }

    @Override
    public final void onError(final String errorMessage, final int statusCode) {
        // Only status codes -3 and -1 record the message; any other error is dropped.
        if ((statusCode == -3) || (statusCode == -1)) {
            this.activity.metadataError = errorMessage;
        }
    }
}
