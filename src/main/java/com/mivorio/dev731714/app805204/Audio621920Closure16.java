/*
 * Passes fetched metadata to Audio621920's display method and records the URL of a failed fetch
 * for two error codes.
 */
package com.mivorio.dev731714.app805204;

final class Audio621920Closure16 implements MetadataFetchTask.DownloadListener2 {
	final Audio621920 audio;
	final AudioItem item;

    Audio621920Closure16(Audio621920 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
    	Audio621920.showStreamMetadata(audio, item, metadata);
    }

    @Override
    public final void onError(String url, int error) {
        // Any other error code leaves lastBadHtml unchanged.
        if (error == -3 || error == -1) {
            audio.lastBadHtml = url;
        }
    }
}
