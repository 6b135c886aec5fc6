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
        Audio621873.access$5300(audio);
        Audio621873.access$5500(audio);
        // Same reset as a null TrackInfo result, except that access$5500 runs before the fields
        // are filled.
        audio.itemTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.itemUrl = item.url;
        Audio621873.access$5100(audio);
        audio.trackInfoLoaded = true;
        audio.showDialog(2);
    }
}
