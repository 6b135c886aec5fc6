/*
 * Passes metadata results for one item to the owner: metadata is shown through showTrackInfo, and
 * for error status -3 or -1 the source text is stored in owner.lastHtml.
 */
package com.mivorio.dev731714.app805204;

final class Audio622061Closure16 implements MetadataFetchTask.DownloadListener2
{
	final Audio622061 owner;
	final AudioItem item;

	Audio622061Closure16(Audio622061 audio, AudioItem item)
	{
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		this.owner.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String source, int status)
	{
		if ((status == -3) || (status == -1))
			owner.lastHtml = source;
	}
}
