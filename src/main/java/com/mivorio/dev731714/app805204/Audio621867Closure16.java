/*
 * Metadata listener tied to one activity and one item: loaded metadata is shown through
 * showStreamMetadata, and a message of type -3 or -1 replaces trackInfoError.
 */
package com.mivorio.dev731714.app805204;

final class Audio621867Closure16 implements TrackMetadataDownloader.DownloadListener2 {
	
	final Audio621867 outer;
	final AudioItem item;

	// Constructor
	Audio621867Closure16(Audio621867 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		Audio621867.showStreamMetadata(outer, item, metadata);
	}

	@Override
	public final void onMessage(final String msg, final int msgType) {
		// Keep the message only for these two message types.
		if (msgType == -3
				|| msgType == -1) {
			outer.trackInfoError = msg;
		}
	}
}
