/*
 * Forwards the outcome of a TrackInfoRequest for one item to Audio621875: a result is passed to
 * showStreamMetadata, and status code -3 or -1 stores the URL in the activity's errorMessage.
 */
package com.mivorio.dev731714.app805204;

final class Audio621875Closure16 implements TrackInfoRequest.ResultListener {
    final Audio621875 activity;
    final AudioItem item;
    
    Audio621875Closure16(Audio621875 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
        Audio621875.showStreamMetadata(this.activity, this.item, trackinfo2);
    }
    
    @Override
    public final void onStatus(String url, int code) {
        // Any other code is ignored, and the URL itself, not a message text, is what gets stored.
        if (code == -3 || code == -1) {
            this.activity.errorMessage = url;
        }
    }
}
