/*
 * Passes metadata fetch results for one audio item to its owner. Result codes -3 and -1 record the
 * failing URL in the owner's lastBadPage.
 */
package com.mivorio.dev731714.app805204;

final class Audio622049Closure16 implements MetadataFetchTask.DownloadListener2 {

	final Audio622049 owner;
	final AudioItem item;

	Audio622049Closure16(Audio622049 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		Audio622049.showStreamMetadata(owner, item, trackMetadata);
	}

	@Override
	public final void onError(String url, int resultCode) {
		if (resultCode == -3 || resultCode == -1) {
			owner.lastBadPage = url;
		}
	}
}
