/*
 * A Runnable that shows the track info dialog for an item using only its title and description: it
 * removes dialog 3, clears the pending state, empties the artist, album, year and Shoutcast
 * fields, and opens dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio622081Closure18
    implements
        Runnable
{
    Audio622081Closure18(
        Audio622081 audio,
        final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.pendingItem = null;
        audio.metadataTask = null;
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

    final Audio622081 audio;
    final AudioItem item;
}
