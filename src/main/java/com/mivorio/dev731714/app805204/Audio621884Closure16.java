/*
 * Listens for metadata fetched for one AudioItem and passes it to Audio621884.showStreamMetadata;
 * on error it records the message for two codes only.
 */
package com.mivorio.dev731714.app805204;

final class Audio621884Closure16 implements TrackMetadataFetcher.DownloadListener2 {
    final Audio621884 audio;
    final AudioItem item;

    Audio621884Closure16(Audio621884 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata trackMetadata) {
        Audio621884.showStreamMetadata(this.audio, this.item, trackMetadata);
    }

    @Override
    public final void onError(String message, int code) {
        // Errors with any other code leave errorMessage unchanged.
        if (code == -3 || code == -1) {
            this.audio.errorMessage = message;
        }
    }
}
