/*
 * Handles a track info result for one item: it removes dialog 3, refills the activity's info
 * fields from the item and the result, marks the info as shown and opens dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621972Closure17 implements TrackInfoCallback
{
    final Audio621972 audio;
    final AudioItem item;

    Audio621972Closure17(Audio621972 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.audio.removeDialog(3);

        Audio621972.clearTrackInfoItem(this.audio);

        this.audio.infoTitle = this.item.title;

        // With no result, artist, album and year are blanked, so the dialog shows only the item's
        // title and location.
        if (trackInfo != null)
        {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoYear = trackInfo.year;
        }
        else
        {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }

        this.audio.infoComment = "";
        this.audio.infoLocation = this.item.location;

        Audio621972.resetTrackInfoScroll(this.audio);

        this.audio.trackInfoShown = true;

        // The task reference is cleared only after the fields are filled.
        Audio621972.clearTrackInfoTask(this.audio);

        this.audio.showDialog(2);
    }
}
