/*
 * Receives the outcome of a track-metadata download for one AudioItem. A result is passed with the
 * item to Audio621879.showStreamMetadata; certain errors record the failing URL in
 * outer.lastBadUrl, and all others are ignored.
 */
package com.mivorio.dev731714.app805204;

final class Audio621879Closure16 implements TrackMetadataLoader.DownloadListener2
{
	final Audio621879 outer;
	final AudioItem item;

	Audio621879Closure16(final Audio621879 audio, final AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackMetadata metadata)
	{
		Audio621879.showStreamMetadata(outer, item, metadata);
	}

	@Override
	public final void onError(final String url, final int error)
	{
		// only these two error codes mark the URL as bad
		if (error == -3 || error == -1)
		{
			outer.lastBadUrl = url;
		}
	}
}
