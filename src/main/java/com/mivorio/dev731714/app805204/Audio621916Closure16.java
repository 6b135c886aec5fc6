/*
 * Passes fetched stream metadata for one item to the activity for display. On error it stores the
 * message in the activity's lastBadHtml for two codes and drops the message for all other codes.
 */
package com.mivorio.dev731714.app805204;

final class Audio621916Closure16 implements MetadataFetchTask.DownloadListener2 {
	final Audio621916 outer;
	final AudioItem item;

	Audio621916Closure16(Audio621916 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		Audio621916.showStreamMetadata(outer, item, trackMetadata);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// only these error codes keep their message
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadHtml = message;
		}
	}
}
