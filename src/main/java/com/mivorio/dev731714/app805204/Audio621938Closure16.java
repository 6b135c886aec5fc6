/*
 * Passes fetched stream metadata for one item to Audio621938.showStreamMetadata. On error codes -3
 * or -1 it records the failing URL in the owner's lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev731714.app805204;

final class Audio621938Closure16 implements MetadataFetchTask.DownloadListener2 {
	Audio621938Closure16(Audio621938 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		Audio621938.showStreamMetadata(owner, item, metadata);
	}
	@Override
	public final void onError(String url, int code) {
		switch (code) {
		case -3:
		case -1:
			owner.lastBadHtml = url;
			break;
		}
	}
	final Audio621938 owner;
	final AudioItem item;
}
