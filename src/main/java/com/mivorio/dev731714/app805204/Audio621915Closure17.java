/*
 * Callback that closes dialog 3, fills the owner's track info fields from the item and the
 * returned TrackInfo, and then shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621915Closure17 implements TrackInfoCallback
{
    final Audio621915 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio621915.clearTrackInfoItem(owner);
        owner.infoTitle = item.title;
        // A null result still opens the dialog, with blank artist, album and genre instead of
        // values from an earlier track.
        if(trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoGenre = trackinfo.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        // The comment field is always cleared; only the item supplies title and details.
        owner.infoComment = "";
        owner.infoDetails = item.details;
        Audio621915.resetTrackInfoScroll(owner);
        owner.infoDialogShown = true;
        Audio621915.clearTrackInfoTask(owner);
        owner.showDialog(2);
    }

    Audio621915Closure17(Audio621915 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }
}
