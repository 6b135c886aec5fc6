/*
 * Listener for a metadata fetch for one item: metadata is passed to the activity's showTrackInfo,
 * and error codes -3 or -1 store the error text in lastBadHtml.
 */
package com.mivorio.dev731714.app805204;

final class Audio622067Closure16 implements MetadataFetchTask.DownloadListener2 {
	final Audio622067 audio;
	final AudioItem item;
	
	Audio622067Closure16(Audio622067 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.audio.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String error, int code) {
		if (code == -3 || code == -1) {
			this.audio.lastBadHtml = error;
		}
	}
}
