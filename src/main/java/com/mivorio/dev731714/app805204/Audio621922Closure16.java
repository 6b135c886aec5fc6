/*
 * Receives the result of a metadata download for one captured item, passing metadata on to
 * Audio621922.showStreamMetadata and, for error codes -3 or -1 only, storing the raw response in
 * lastBadHtml.
 */
package com.mivorio.dev731714.app805204;

final class Audio621922Closure16 implements MetadataFetchTask.DownloadListener2 {
    final Audio621922 audio;
    final AudioItem item;

    Audio621922Closure16(Audio621922 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        Audio621922.showStreamMetadata(this.audio, this.item, metadata);
    }

    @Override
    public final void onError(String response, int code) {
        // Keep the raw response for result codes -3 and -1
        if ((code == -3) || (code == -1)) {
            this.audio.lastBadHtml = response;
        }
    }
}
