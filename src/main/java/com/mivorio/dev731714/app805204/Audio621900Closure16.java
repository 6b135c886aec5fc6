/*
 * Metadata listener for one Audio621900 and AudioItem: each metadata result is passed with that
 * item to Audio621900.showStreamMetadata, and some error statuses keep the returned HTML.
 */
package com.mivorio.dev731714.app805204;

final
class Audio621900Closure16 implements MetadataFetchTask.DownloadListener2
{
	final Audio621900 audio;
	final AudioItem item;
    
    Audio621900Closure16(final Audio621900 audio, final AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev731714.app805204.MetadataFetchTask.DownloadListener2#onMetadata(com.mivorio.dev731714.app805204.TrackMetadata)
	 */
	@Override
	public final void onMetadata(final TrackMetadata trackInfo)
	{
		Audio621900.showStreamMetadata(this.audio, this.item, trackInfo);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev731714.app805204.MetadataFetchTask.DownloadListener2#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(final String html, final int errStatus)
	{
		// For any other error status, lastBadHtml keeps its previous value.
		if (errStatus == -3 || errStatus == -1)
			this.audio.lastBadHtml = html;
	}
}
