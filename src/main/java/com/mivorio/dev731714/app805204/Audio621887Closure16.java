/*
 * Forwards track results for one AudioItem to its Audio621887 owner.
 */
package com.mivorio.dev731714.app805204;

final class Audio621887Closure16 implements Track.ResultListener {
    final Audio621887 owner;
    final AudioItem item;

    Audio621887Closure16(Audio621887 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        Audio621887.showStreamMetadata(this.owner, this.item, trackInfo);
    }

    @Override
    public final void onStatus(String html, int statusCode) {
        // Only status codes -3 and -1 store the html in owner.lastHtml; any other code is ignored.
        if (statusCode == -3 || statusCode == -1) {
            this.owner.lastHtml = html;
        }
    }
}
