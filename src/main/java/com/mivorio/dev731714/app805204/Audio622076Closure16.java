/*
 * Receives metadata download results for one item: a result goes to showStreamMetadata together
 * with the activity and the item, failure types -3 and -1 store their message in errorMessage, and
 * any other failure type is ignored.
 */
package com.mivorio.dev731714.app805204;

final class Audio622076Closure16
    implements MetadataDownloader.DownloadListener2
{

    @Override
    public final void onResult(TrackMetadata metadata)
    {
        Audio622076.showStreamMetadata(audio, item, metadata);
    }

    @Override
    public final void onFailure(String message, int type)
    {
        switch (type)
        {
        default:
            break;

        case -3:
        case -1:
            audio.errorMessage = message;
            break;
        }
    }

    final Audio622076 audio;
    final AudioItem item;

    Audio622076Closure16(Audio622076 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
