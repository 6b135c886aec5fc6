package com.mivorio.dev731714.app805204;

final class TrackInfoCallback implements TrackInfoListener
{
    final Audio621873 audio;

    final AudioItem item;

    TrackInfoCallback(Audio621873 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoFetched(TrackInfo info)
    {
        // Removes dialog 3 before dialog 2 is shown. Missing info resets the artist, album and
        // genre to empty strings rather than keeping the old values.
        audio.removeDialog(3);
        Audio621873.access$5300(audio);
        audio.itemTitle = item.title;
        if (info != null)
        {
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackGenre = info.genre;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        audio.trackComment = "";
        audio.itemUrl = item.url;
        Audio621873.access$5100(audio);
        // The flag is set only after all fields are filled, just before the dialog is shown.
        audio.trackInfoLoaded = true;
        Audio621873.access$5500(audio);
        audio.showDialog(2);
    }
}
