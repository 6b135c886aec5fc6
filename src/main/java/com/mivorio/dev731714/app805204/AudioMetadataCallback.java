/*
 * Passes a TrackMetadata result for one AudioItem to Audio621896.showStreamMetadata. On error, the
 * message is stored in trackInfoError only when the code is -3 or -1; other codes are dropped.
 */
package com.mivorio.dev731714.app805204;

final class AudioMetadataCallback implements MetadataFetchTask.DownloadListener2 {
	private final AudioItem item;
	private final Audio621896 outer;

	AudioMetadataCallback(Audio621896 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		Audio621896.showStreamMetadata(outer, item, metadata);
	}

	@Override
	public final void onError(String errMsg, int preview) {
		if (preview == -3 || preview == -1) {
			// Save the error message
			outer.trackInfoError = errMsg;
		}
	}
}
