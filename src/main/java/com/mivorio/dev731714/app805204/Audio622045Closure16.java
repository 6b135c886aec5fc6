/*
 * Download listener for one activity and item: error codes -3 and -1 store the URL in lastBadHtml,
 * and received metadata goes to showStreamMetadata.
 */
package com.mivorio.dev731714.app805204;

final class Audio622045Closure16 implements MetadataFetchTask.DownloadListener2
{
    private final Audio622045 activity;
    private final AudioItem item;
	
	Audio622045Closure16(Audio622045 activity, AudioItem item)
    {
    	this.activity = activity;
    	this.item = item;
    }
	
	@Override
	public final void onError(String url, int code)
    {
		// Other error codes are ignored.
		if (code == -3 || code == -1) {
			activity.lastBadHtml = url;
		}
    }

	@Override
	public final void onMetadata(TrackMetadata trackMetadata)
	{
		// Update the metadata of the item this listener is registered for.
		Audio622045.showStreamMetadata(activity, item, trackMetadata);
	}
}
