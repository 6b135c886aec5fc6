package com.mivorio.dev731714.app805204;

final class Audio621898Closure16 implements MetadataFetchTask.DownloadListener2 {
	final Audio621898 owner;
	final AudioItem item;

	Audio621898Closure16(final Audio621898 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata trackInfo2) {
		Audio621898.showStreamMetadata(this.owner, this.item, trackInfo2);
	}

	@Override
	public final void onError(final String lastBadHtml, final int n) {
		// Only error codes -3 and -1 record the HTML. Other codes are ignored here.
		if (n == -3 || n == -1) {
			this.owner.lastBadHtml = lastBadHtml;
		}
	}
}
