/*
 * Forwards a downloaded track's metadata for one audio item to the owning Audio621907, and records
 * the URL for certain failed downloads.
 */
package com.mivorio.dev731714.app805204;

/**
 * A track metadata listener that applies the retrieved metadata to the UI.
 */
final class Audio621907Closure16 implements TrackMetadataDownloader.DownloadListener2 {
    final Audio621907 owner;
    final AudioItem item;

    Audio621907Closure16(Audio621907 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata) {
        Audio621907.showStreamMetadata(owner, item, trackmetadata);
    }

    @Override
    public final void onError(String url, int responseCode) {
        // Only response codes -1 and -3 record the URL; any other error code is ignored.
        if (responseCode == -3 || responseCode == -1) {
            owner.lastFailedUrl = url;
        }
    }
}
