/*
 * Handles a track info result for the captured item. It closes dialog 3, fills the activity's
 * track info fields from the item's title and description, and shows dialog 2. It also fills
 * artist, album and year from the info when that is non-null.
 */
package com.mivorio.dev731714.app805204;

final class Audio621883Closure17 implements TrackInfoCallback
{
    final Audio621883 audio;
    final AudioItem item;

    Audio621883Closure17(final Audio621883 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        audio.removeDialog(3);
        Audio621883.clearTrackInfoItem(audio);
        audio.trackInfoTitle = item.title;
        // A null info still opens the dialog, with blank artist, album and year fields.
        if (info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio621883.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio621883.clearTrackInfoTask(audio);
        audio.showDialog(2);
    }
}
