/*
 * Routes one item's metadata fetch results to its owner: metadata goes to
 * Audio621898.showStreamMetadata with the stored item, while errors are mostly ignored.
 */
package com.mivorio.dev731714.app805204;

final class Audio621898Closure16 implements MetadataFetchTask.DownloadListener2 {
	final Audio621898 owner;
	final AudioItem item;

	Audio621898Closure16(final Audio621898 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		Audio621898.showStreamMetadata(this.owner, this.item, metadata);
	}

	@Override
	public final void onError(final String lastBadHtml, final int code) {
		// Only codes -3 and -1 store the returned HTML in lastBadHtml; any other code leaves the
		// earlier value in place.
		if (code == -3 || code == -1) {
			this.owner.lastBadHtml = lastBadHtml;
		}
	}
}
