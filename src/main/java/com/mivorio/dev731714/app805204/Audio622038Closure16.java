/*
 * Passes a metadata fetch result to the owner: metadata is shown for the item the callback was
 * built with, while an error with status -3 or -1 stores the url in owner.lastBadHtml and other
 * errors are ignored.
 */
package com.mivorio.dev731714.app805204;

final class Audio622038Closure16 implements MetadataFetchTask.DownloadListener2 {
	
	final Audio622038 owner;
	
	// item the callback reports on
	final AudioItem finalItem;
	
	Audio622038Closure16(Audio622038 owner, AudioItem finalItem) {
		this.owner = owner;
		this.finalItem = finalItem;
	}

	@Override
	public final void onMetadata(TrackMetadata md) {
		owner.showTrackInfo(finalItem, md);
	}

	@Override
	public final void onError(String url, int status) {
		if (status == -3 || status == -1) {
			owner.lastBadHtml = url;
		}
	}
}
