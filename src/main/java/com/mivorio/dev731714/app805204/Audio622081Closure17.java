/*
 * A track info callback that removes dialog 3, clears pendingItem and metadataTask, fills the
 * Audio622081 trackInfo fields from the result, resets the scroll position, and opens dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio622081Closure17
    implements
        TrackInfoCallback
{
    Audio622081Closure17(
        Audio622081 audio,
        final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(
        TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // With a null result, the artist, album and year are set to empty strings, so the dialog
        // still shows the item's title and description.
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.metadataTask = null;
        audio.showDialog(2);
    }

    final Audio622081 audio;
    final AudioItem item;
}
