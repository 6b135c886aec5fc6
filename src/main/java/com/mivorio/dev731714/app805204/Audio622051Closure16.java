/*
 * Download listener tied to one audio item: received metadata goes to
 * Audio622051.showStreamMetadata for that item, and a failure with status -3 or -1 records the
 * failed file in the owner's lastBadPage.
 */
package com.mivorio.dev731714.app805204;

final class Audio622051Closure16 implements MetadataDownloader.DownloadListener2
{
	final Audio622051 owner;
	final AudioItem audioItem;

	Audio622051Closure16(
		Audio622051 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadataReceived(
		TrackMetadata trackMetadata)
	{
		Audio622051.showStreamMetadata(
			owner, 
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
			this.owner.lastBadPage =
				file;
	}
}
