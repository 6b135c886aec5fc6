/*
 * Listener for a metadata download tied to one owner activity and AudioItem: success hands the
 * metadata to showStreamMetadata, and error codes -3 or -1 store the failing url in the owner's
 * lastMetadataError.
 */
package com.mivorio.dev731714.app805204;

final class Audio621915Closure16 implements MetadataFetchTask.DownloadListener2
{
    final Audio621915 owner;
    final AudioItem item;

    @Override
    public final void onInfoLoaded(TrackMetadata trackmetadata)
    {
        Audio621915.showStreamMetadata(owner, item, trackmetadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Other error codes leave lastMetadataError unchanged.
        if(code == -3 || code == -1)
        {
            owner.lastMetadataError = url;
        }
    }

    Audio621915Closure16(Audio621915 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }
}
