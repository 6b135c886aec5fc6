package com.mivorio.dev731714.app805204;

final class Audio621873Closure17 implements TrackInfoCallback
{
    final Audio621873 audio;

    final AudioItem item;

    Audio621873Closure17(Audio621873 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Removes dialog 3 before dialog 2 is shown. Missing info resets the artist, album and
        // year to empty strings rather than keeping the old values.
        audio.removeDialog(3);
        audio.pendingContextItem = null;
        audio.trackInfoTitle = item.title;
        if (info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // This path carries no Shoutcast data, so the field is always cleared.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The dialog opens at its top, not at the previous track's scroll position.
        audio.trackInfoScrollY = 0;
        // The flag is set only after all fields are filled, just before the dialog is shown.
        audio.showingTrackInfo = true;
        // Dropping the reference marks the lookup as finished.
        audio.metadataTask = null;
        audio.showDialog(2);
    }
}
