/*
 * Listener that passes metadata fetched for one track to Audio622063.showStreamMetadata, and keeps
 * downloaded content on the activity.
 */
package com.mivorio.dev731714.app805204;

final class Audio622063Closure16 implements MetadataFetchTask.DownloadListener2 {
    final Audio622063 activity;
	final AudioItem        track;
	
	Audio622063Closure16(Audio622063 activity, AudioItem track)
	{
		this.activity = activity;
		this.track = track; 
	}
	
	@Override
	public void onMetadataFetched(TrackMetadata tm)
	{
		Audio622063.showStreamMetadata(activity, track, tm);
	}//public void onMetadataFetched(TrackMetadata tm)

	@Override
	public void onDownloadResult(String html, int resultCode)
	{
		// Only result codes -3 and -1 store the html; any other code leaves downloadedContent
		// unchanged.
		if (resultCode == -3 || resultCode == -1)
		{
			activity.downloadedContent = html;
		}
	}//public void onDownloadResult(String html, int resultCode)
}
