/*
 * Handles arriving track info: it removes dialog 3, clears the pending item and info task, and
 * fills the audio's trackInfo fields from the item and the info, using empty strings when info is
 * null. It then resets the scroll position and shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio622079Closure17 implements
    TrackInfoCallback
{
    Audio622079Closure17(
        Audio622079 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.infoTask = null;
        audio.showDialog(2);
    }

    final Audio622079 audio;

    final AudioItem item;
}
