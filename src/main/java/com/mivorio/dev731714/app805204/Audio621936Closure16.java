package com.mivorio.dev731714.app805204;

/** Receives the results of a track metadata download */
final class Audio621936Closure16 implements MetadataFetchTask.DownloadListener2 {
	final Audio621936 audio;
	final AudioItem item;

	Audio621936Closure16(Audio621936 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/** Shows track metadata dialog */
	@Override
	public final void onMetadataLoaded(TrackMetadata result) {
		// Passes the downloaded metadata and the item to Audio621936 for display.
		Audio621936.showStreamMetadata(audio, item, result);
	}

	/** Keeps the HTML of the failed response for error codes -3 and -1 */
	@Override
	public final void onError(String html, int errIdx) {
		// Other error codes leave lastBadHtml unchanged, so it keeps any earlier value.
		switch (errIdx) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		}
	}

}
