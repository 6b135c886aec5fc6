/*
 * Forwards stream metadata loaded for one item to Audio621932.showStreamMetadata, and stores the
 * reported name in owner.failedName when a status arrives with a file length of -3 or -1; any
 * other length leaves failedName unchanged.
 */
package com.mivorio.dev731714.app805204;

final class Audio621932Closure16 implements TrackMetadataRetriever.DownloadListener2
{
	final Audio621932 owner;
	final AudioItem item;

	Audio621932Closure16(Audio621932 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata)
	{
		Audio621932.showStreamMetadata(owner, item, trackMetadata);
	}

	@Override
	public final void onStatus(String name, int fileLength)
	{
		if (fileLength == -3 || fileLength == -1) {
			owner.failedName = name;
		}
	}
}
