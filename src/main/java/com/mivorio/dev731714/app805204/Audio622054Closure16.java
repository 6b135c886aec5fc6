/*
 * Forwards stream metadata for one item to the activity's display method, and on error codes -3 or
 * -1 keeps the returned HTML in the activity's lastBadHtml.
 */
package com.mivorio.dev731714.app805204;

final class Audio622054Closure16
	implements MetadataFetchTask.DownloadListener2
{
	final Audio622054 activity;
	final AudioItem item;

	Audio622054Closure16(Audio622054 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata ti)
	{
		Audio622054.showStreamMetadata(activity, item, ti);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1)
			activity.lastBadHtml = html;
	}
}
