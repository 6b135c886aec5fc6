package com.mivorio.dev731714.app805204;

final class ResetTrackInfoTask
    implements Runnable
{
    final Audio621873 audio;

    final AudioItem item;

    ResetTrackInfoTask(Audio621873 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.pendingContextItem = null;
        audio.metadataTask = null;
        // Same reset as a null TrackInfo result, except that metadataTask is cleared before the fields
        // are filled.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
