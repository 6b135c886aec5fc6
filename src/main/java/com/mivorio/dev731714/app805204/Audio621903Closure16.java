/*
 * Passes metadata for one item to the activity's stream metadata display, and stores the URL as
 * the activity's error message when the status code is -3 or -1.
 */
package com.mivorio.dev731714.app805204;

final class Audio621903Closure16 implements TrackMetadataDownloader.DownloadListener2 {
    final Audio621903 activity;
    final AudioItem item;

    Audio621903Closure16(Audio621903 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(TrackMetadata trackMetadata)
    {
        Audio621903.showStreamMetadata(activity, item, trackMetadata);
    }

    @Override
    public final void onStatus(String url, int code)
    {
        if(code == -3 || code == -1)
            activity.errorMessage = url;
    }
}
