/*
 * Passes fetched stream metadata for one AudioItem to Audio621906.showStreamMetadata; errors show
 * nothing to the user and at most update the activity's lastFailedUrl.
 */
package com.mivorio.dev731714.app805204;

final class Audio621906Closure16 implements MetadataFetchTask.DownloadListener2 {
	final Audio621906 activity;
	final AudioItem item;

	Audio621906Closure16(Audio621906 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata track) {
		Audio621906.showStreamMetadata(activity, item, track);
	}

	@Override
	public final void onError(String url, int responseCode) {
		// Only these two failure codes remember the URL
		if (responseCode == -3 || responseCode == -1) {
			activity.lastFailedUrl = url;
		}
	}
}
