/*
 * Forwards a metadata fetch result to Audio621883. On success it shows the stream metadata for the
 * captured item. Failures with code -3 or -1 keep the returned HTML in lastBadHtml, and other
 * codes are ignored.
 */
package com.mivorio.dev731714.app805204;

final class Audio621883Closure16 implements MetadataFetchTask.DownloadListener2
{
    final Audio621883 audio;
    final AudioItem item;

    Audio621883Closure16(final Audio621883 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(final TrackMetadata metadata)
    {
        Audio621883.showStreamMetadata(audio, item, metadata);
    }

    @Override
    public final void onFetchFailed(final String html, final int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
        {
            audio.lastBadHtml = html;
        }
    }
}
