/*
 * Shows track info for one item without lookup data: like the lookup callback, it removes dialog 3
 * and resets state, but sets artist, album, genre and extra to empty strings before showing dialog
 * 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio622076Closure18
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio622076.clearTrackInfoItem(audio);
        Audio622076.clearTrackInfoTask(audio);
        audio.itemTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackExtra = "";
        audio.itemSubtitle = item.subtitle;
        Audio622076.resetTrackInfoScroll(audio);
        audio.hasTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio622076 audio;
    final AudioItem item;

    Audio622076Closure18(Audio622076 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
