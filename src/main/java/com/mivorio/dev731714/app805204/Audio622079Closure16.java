/*
 * Forwards fetched stream metadata, together with the item it was built for, to
 * Audio622079.showStreamMetadata. An error with code -3 or -1 stores its message in
 * audio.lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev731714.app805204;

final class Audio622079Closure16 implements
    MetadataFetchTask.DownloadListener2
{
    Audio622079Closure16(
        Audio622079 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        Audio622079.showStreamMetadata(audio, item, metadata);
    }

    @Override
    public final void onError(String msg, int code) {
        if (code == -3 || code == -1) {
            audio.lastBadHtml = msg;
        }
    }

    final Audio622079 audio;

    final AudioItem item;
}
