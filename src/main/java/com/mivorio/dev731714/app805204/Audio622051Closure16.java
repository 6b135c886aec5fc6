package com.mivorio.dev731714.app805204;

/**
 * Receives metadata download results for a single audio item.
 */
final class Audio622051Closure16 implements MetadataDownloader.DownloadListener2
{
	final Audio622051 audio622051;
	final AudioItem audioItem;

	Audio622051Closure16(
		Audio622051 audio622051, AudioItem audioItem)
	{
		this.audio622051 = audio622051;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadataReceived(
		TrackMetadata trackMetadata)
	{
		Audio622051.showStreamMetadata(
			audio622051, 
			this.audioItem, trackMetadata);
	}

	@Override
	public final void onDownloadFailed(
		String file, int statusCode)
	{
		// Remember the file that failed with one of these status codes.
		if(
			(statusCode == -3) ||
			(statusCode == -1)
		)
			this.audio622051.lastBadPage =
				file;
	}
}
