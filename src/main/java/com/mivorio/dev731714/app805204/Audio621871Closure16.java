/*
 * Metadata listener bound to one activity and track. A successful fetch is handed to
 * Audio621871.showStreamMetadata; on error, only codes -3 and -1 record the URL in lastBadHtml,
 * and other codes are ignored.
 */
package com.mivorio.dev731714.app805204;

final class Audio621871Closure16 implements MetadataFetchTask.DownloadListener2 {

	final Audio621871 activity;
	final AudioItem track;

	Audio621871Closure16(Audio621871 activity, AudioItem track) {
		super();
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {

		Audio621871.showStreamMetadata(activity, track, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		if (code == -3) {
			activity.lastBadHtml = url;
		} else if (code == -1) {
			activity.lastBadHtml = url;
		}
	}
}
