/*
 * Closes dialog 3, clears the pending track info item and task, and then shows dialog 2 using only
 * the item's title and description. Artist, album, year and the shoutcast field are set to blank.
 */
package com.mivorio.dev731714.app805204;

final class Audio621883Closure18 implements Runnable
{
    final Audio621883 audio;
    final AudioItem item;

    Audio621883Closure18(final Audio621883 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio621883.clearTrackInfoItem(audio);
        Audio621883.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio621883.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
