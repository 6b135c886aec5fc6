/*
 * Passes a metadata download for one AudioItem back to its Audio621927. Fetched metadata goes to
 * showStreamMetadata, and for errors -3 and -1 the URL is stored in errorMessage.
 */
package com.mivorio.dev731714.app805204;

final class Audio621927Closure16
	implements MetadataDownloader.Listener
{

	Audio621927Closure16(Audio621927 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataFetched(TrackMetadata metadata)
	{
		Audio621927.showStreamMetadata(audio, item, metadata);
	}

	@Override
	public final void onError(String url, int errCode)
	{
		// only these error codes keep their message
		if ((errCode == -3) || (errCode == -1))
		{
			audio.errorMessage = url;
		}
	}

	final Audio621927 audio;
	final AudioItem item;

}
