/*
 * Listener that passes metadata fetched for one audio item on to the owner's track-info display;
 * on errors it keeps the returned HTML only in some cases.
 */
package com.mivorio.dev731714.app805204;

final class Audio621866Closure16 implements MetadataFetchTask.DownloadListener2 {
	final Audio621866 owner;
	final AudioItem item;

	Audio621866Closure16(Audio621866 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// Only codes -3 and -1 store the HTML in lastBadHtml; any other code is ignored.
		if (responseCode == -3 || responseCode == -1) {
			owner.lastBadHtml = html;
		}
	}
}
