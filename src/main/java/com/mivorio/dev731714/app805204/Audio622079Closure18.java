/*
 * Takes the same steps as the track-info callback but has no info to use, so artist, album, year
 * and shoutcast are always empty. Title and description come from the item before dialog 2 is
 * shown.
 */
package com.mivorio.dev731714.app805204;

final class Audio622079Closure18 implements
    Runnable
{
    Audio622079Closure18(
        Audio622079 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoItem = null;
        audio.infoTask = null;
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

    final Audio622079 audio;

    final AudioItem item;
}
