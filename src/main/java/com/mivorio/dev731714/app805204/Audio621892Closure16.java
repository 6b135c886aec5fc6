/*
 * Passes one metadata download's callbacks for a single audio item back to its owner, which shows
 * the fetched metadata for that item.
 */
package com.mivorio.dev731714.app805204;

final class Audio621892Closure16
	implements MetadataFetchTask.DownloadListener2
{

	final Audio621892 owner;
	final AudioItem item;

	Audio621892Closure16(Audio621892 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloadResult(String url, int code)
	{
		// Only result codes -3 and -1 store the URL in lastTrackHtml; any other code leaves it
		// unchanged.
		if (code == -3 || code == -1)
		{
			owner.lastTrackHtml = url;
		}
	}

	@Override
	public final void onMetadataFetched(TrackMetadata trackmetadata)
	{
		Audio621892.showStreamMetadata(owner, item, trackmetadata);
	}
}
