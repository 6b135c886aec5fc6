/*
 * Passes fetched metadata for one item to Audio621904.showStreamMetadata, and keeps status
 * messages only for codes -3 and -1.
 */
package com.mivorio.dev731714.app805204;

final class Audio621904Closure16 implements MetadataFetchTask.ResultListener {
	final Audio621904 audio;
	final AudioItem item;

	Audio621904Closure16(Audio621904 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataFetched(TrackInfo2 trackInfo) {
		Audio621904.showStreamMetadata(this.audio, this.item, trackInfo);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Any other code returns without touching metadataStatusMessage.
		if ((code != -3) && (code != -1))
			return;
		this.audio.metadataStatusMessage = message;
	}
}
