/*
 * Passes the metadata fetch result for one AudioItem back to Audio621939: metadata goes to
 * showStreamMetadata, and two error codes record the failing url in lastBadHtml.
 */
package com.mivorio.dev731714.app805204;

final class Audio621939Closure16 implements MetadataFetchTask.DownloadListener2 {
	final AudioItem item;
	final Audio621939 audio;

	Audio621939Closure16(Audio621939 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		Audio621939.showStreamMetadata(audio, item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// only these two error codes record the failing url
		if(errorCode == -3 || errorCode == -1)
			audio.lastBadHtml = url;
	}
}
