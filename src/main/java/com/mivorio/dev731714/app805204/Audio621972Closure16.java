/*
 * Receives metadata fetch results for one item on behalf of an Audio621972: fetched metadata is
 * passed to showStreamMetadata, and the failing URL is recorded for two error statuses.
 */
package com.mivorio.dev731714.app805204;

final class Audio621972Closure16 implements MetadataFetchTask.ResultListener
{
    final Audio621972 audio;
    final AudioItem item;

    Audio621972Closure16(Audio621972 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata trackMetadata)
    {
        Audio621972.showStreamMetadata(this.audio, this.item, trackMetadata);
    }

    @Override
    public final void onMetadataError(String targetUrl, int errorStatus)
    {
        // Only statuses -3 and -1 store the URL; any other error is ignored.
        if (errorStatus == -3 || errorStatus == -1)
        {
            this.audio.metadataErrorUrl = targetUrl;
        }
    }
}
