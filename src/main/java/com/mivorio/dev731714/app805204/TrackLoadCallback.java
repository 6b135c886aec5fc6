/*
 * Passes fetched stream metadata, with the item this callback was built for, to
 * Audio621873.showStreamMetadata, and records some error messages in audio.lastBadHtml.
 */
package com.mivorio.dev731714.app805204;

final class TrackLoadCallback implements MetadataFetchTask.DownloadListener2
{
    final Audio621873 audio;

    final AudioItem item;

    TrackLoadCallback(Audio621873 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata result)
    {
        Audio621873.showStreamMetadata(audio, item, result);
    }

    /**
     * Other codes are dropped, and each matching message overwrites the one stored before.
     */
    @Override
    public final void onError(String message, int code)
    {
        // Keep the message only for error codes -3 and -1
        if (code == -3 || code == -1)
        {
            audio.lastBadHtml = message;
        }
    }
}
