/*
 * Handles the result of a metadata fetch for one item: metadata goes to the activity's stream
 * display, and for error codes -3 or -1 the returned html is stored in lastHtml.
 */
package com.mivorio.dev731714.app805204;

final class Audio621912Closure16 implements MetadataFetchTask.DownloadListener2 {
	final Audio621912 activity;
	final AudioItem item;

	Audio621912Closure16(Audio621912 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		Audio621912.showStreamMetadata(activity, item, trackmetadata);
	}

	@Override
	public final void onError(String html, int code) {
		if (code == -3 || code == -1)
			activity.lastHtml = html;
	}
}
