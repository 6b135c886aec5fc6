/*
 * Metadata listener that passes fetched metadata for its item to Audio621868.showStreamMetadata,
 * and on error keeps the returned HTML in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev731714.app805204;

final class TrackInfoItemListener implements MetadataFetchTask.DownloadListener2 {
	final Audio621868 audio;
	final AudioItem item;
	
	TrackInfoItemListener(Audio621868 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata aMetadata) {
		Audio621868.showStreamMetadata(audio, this.item, aMetadata);
	}
	
	@Override
	public final void onError(String aHTML, int errorCode) {
		
		if(errorCode == -3 || errorCode == -1)
			audio.lastBadHtml = aHTML;
	}
}
