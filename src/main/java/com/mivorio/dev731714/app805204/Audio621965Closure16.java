/*
 * Metadata listener for one item: loaded metadata goes to showStreamMetadata, and error codes -3
 * or -1 record the failing URI on audio.
 */
package com.mivorio.dev731714.app805204;

final class Audio621965Closure16 implements TrackMetadataLoader.DownloadListener2 {
	final Audio621965 audio;
	final AudioItem item;

	Audio621965Closure16(Audio621965 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		Audio621965.showStreamMetadata(audio, item, trackMetadata);
	}

	@Override
	public final void onError(String uri, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
			audio.failedMetadataUri = uri;
		}
	}
}
