/*
 * Passes a finished track-info load to the activity: a loaded descriptor goes with the item to
 * showStreamMetadata, while errors may keep the returned HTML.
 */
package com.mivorio.dev731714.app805204;

final class Audio324032Closure16 implements TrackInfoLoader.LoadCallback {
	
	final Audio324032 audio;
	final AudioItem item;
	
	Audio324032Closure16(Audio324032 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackDescriptor descriptor) {
		Audio324032.showStreamMetadata(audio, item, descriptor);
	}
	
	@Override
	public final void onError(String html, int statusCode) {
		// Only status codes -1 and -3 store the HTML in lastBadHtml; any other code leaves the
		// activity unchanged.
		switch (statusCode) {
		case -1:
		case -3:
			audio.lastBadHtml = html;
			break;
		default:
			// NOOP
		}				
	}
}
