/*
 * Handles the track info lookup for one item: it removes dialog 3, clears earlier track info
 * state, and copies the item's title and subtitle plus artist, album and genre into the activity.
 * Then it marks track info as present and shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio622076Closure17
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        Audio622076.clearTrackInfoItem(audio);
        audio.itemTitle = item.title;
        // A null result still shows the dialog, with artist, album and genre left empty.
        if (null != trackInfo)
        {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackGenre = trackInfo.genre;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        audio.trackExtra = "";
        audio.itemSubtitle = item.subtitle;
        Audio622076.resetTrackInfoScroll(audio);
        audio.hasTrackInfo = true;
        Audio622076.clearTrackInfoTask(audio);
        audio.showDialog(2);
    }

    final Audio622076 audio;
    final AudioItem item;

    Audio622076Closure17(Audio622076 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
