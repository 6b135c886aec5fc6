/*
 * Passes metadata results for one audio item back to its activity. onMetadata hands the item and
 * metadata to Audio621957.showStreamMetadata. onError stores the html in the activity's lastHtml
 * only when length is -3 or -1, and ignores any other value.
 */
package com.mivorio.dev731714.app805204;

final class Audio621957Closure16 implements MetadataFetchTask.DownloadListener2 {

	Audio621957Closure16(final com.mivorio.dev731714.app805204.Audio621957 activity, 
			final com.mivorio.dev731714.app805204.AudioItem item) {
		super();
		outer = activity;
		this.item = item;
	}

	final com.mivorio.dev731714.app805204.AudioItem item;
	final com.mivorio.dev731714.app805204.Audio621957 outer;

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		Audio621957.showStreamMetadata(outer, item, metadata);
	}

	@Override
	public final void onError(final String html, final int length) {
		if (length == -3) {
			outer.lastHtml = html;
		}
		else if (length == -1) {
			outer.lastHtml = html;
		}
	}
}
