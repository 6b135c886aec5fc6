/*
 * A metadata download listener bound to one Audio622081 and AudioItem: it passes fetched metadata
 * to Audio622081.showStreamMetadata, and on error codes -3 or -1 it records the failing url in
 * lastBadHtml.
 */
package com.mivorio.dev731714.app805204;

final class Audio622081Closure16
    implements
        MetadataFetchTask.DownloadListener2
{
    Audio622081Closure16(
        Audio622081 audio,
        final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(
        TrackMetadata trackmetadata)
    {
        Audio622081.showStreamMetadata(audio, item, trackmetadata);
    }

    @Override
    public final void onError(
        String url,
        int code)
    {
        // Other error codes are ignored and leave lastBadHtml unchanged.
        if(code == -3 || code == -1)
        {
            audio.lastBadHtml = url;
        }
    }

    final Audio622081 audio;
    final AudioItem item;
}
