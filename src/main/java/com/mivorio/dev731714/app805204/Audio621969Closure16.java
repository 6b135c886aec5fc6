/*
 * Receives the result of a track info fetch for one item: a result goes to
 * Audio621969.showStreamMetadata, and on error codes -1 or -3 the returned HTML is kept in
 * lastFetchedHtml.
 */
package com.mivorio.dev731714.app805204;

final class Audio621969Closure16 implements TrackInfoFetcher.ResultListener {
    final Audio621969 outer;
    final AudioItem item;

    Audio621969Closure16(Audio621969 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        Audio621969.showStreamMetadata(outer, item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            outer.lastFetchedHtml = html;
        }
    }
}
