/*
 * Runnable that shows dialog 2 with only the item's title and details, blanking every other info
 * field. It matches the null-result path of Audio621915Closure17, except that the track info task
 * is cleared before the fields are set.
 */
package com.mivorio.dev731714.app805204;

final class Audio621915Closure18
    implements Runnable
{

    final Audio621915 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio621915.clearTrackInfoItem(owner);
        Audio621915.clearTrackInfoTask(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDetails = item.details;
        Audio621915.resetTrackInfoScroll(owner);
        owner.infoDialogShown = true;
        owner.showDialog(2);
    }

    Audio621915Closure18(Audio621915 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }
}
