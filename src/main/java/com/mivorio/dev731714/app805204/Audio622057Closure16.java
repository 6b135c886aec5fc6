/*
 * Passes fetched metadata for nextPlayItem to the outer screen for display; on an error, only
 * codes -3 and -1 keep the returned html in lastBadHtml.
 */
package com.mivorio.dev731714.app805204;

final class Audio622057Closure16 implements MetadataFetchTask.DownloadListener2 {
    final Audio622057 outer;
	final AudioItem nextPlayItem;

	Audio622057Closure16(Audio622057 outer, AudioItem nextPlayItem) {
		this.outer = outer;
		this.nextPlayItem = nextPlayItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata) {
		Audio622057.showStreamMetadata(this.outer, this.nextPlayItem, trackMetadata);
	}

	@Override
	public final void onTrackInfoError(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1)
			outer.lastBadHtml = html;
	}
}
