/*
 * Forwards metadata-fetch results for one audio item to its Audio621929 owner: metadata goes to
 * showStreamMetadata, and for error codes -3 or -1 the message is kept in the owner's lastBadHtml,
 * while other codes change nothing.
 */
package com.mivorio.dev731714.app805204;

final class Audio621929Closure16 implements MetadataFetchTask.DownloadListener2 {
	final Audio621929 owner;
	final AudioItem item;

	Audio621929Closure16(final Audio621929 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata trackMetadata) {
		Audio621929.showStreamMetadata(this.owner, this.item, trackMetadata);
	}

	@Override
	public final void onError(final String errorMessage, final int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			this.owner.lastBadHtml = errorMessage;
		}
	}
}
