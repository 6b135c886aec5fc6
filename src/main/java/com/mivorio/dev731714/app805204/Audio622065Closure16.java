/*
 * Download listener bound to one activity and item. A successful result is forwarded to
 * Audio622065.showStreamMetadata. Error codes -3 and -1 store the message on the activity, and all
 * other codes are ignored.
 */
package com.mivorio.dev731714.app805204;

final class Audio622065Closure16 implements DownloadHelper.DownloadListener2 {
	final AudioItem item;
	final Audio622065 activity;

	Audio622065Closure16(Audio622065 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata trackMetadata) {
		Audio622065.showStreamMetadata(activity, item, trackMetadata);
	}
    
	@Override
	public final void onError(String message, int code) {
		// Only these two codes record the message, and the last such error overwrites any earlier
		// one.
		if (code == -3 || code == -1) {
			activity.downloadErrorMessage = message;
		}
	}

}
