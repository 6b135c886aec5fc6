/*
 * Receives metadata fetch results for one audio item: a result is passed to
 * Audio621869.showStreamMetadata together with that item, and a status code of -1 or -3 keeps the
 * returned HTML in lastBadHtml.
 */
package com.mivorio.dev731714.app805204;

final class Audio621869Closure16 implements MetadataFetchTask.ResultListener {
    final Audio621869 audio;
    final AudioItem item;

    Audio621869Closure16(Audio621869 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
        Audio621869.showStreamMetadata(this.audio, this.item, trackInfo2);
    }

    @Override
    public final void onStatus(String html, int code) {
        if (code == -1 || code == -3) {
            this.audio.lastBadHtml = html;
        }
    }
}
