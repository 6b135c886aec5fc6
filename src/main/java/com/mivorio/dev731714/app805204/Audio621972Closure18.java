/*
 * Runnable fallback that opens the same info dialog as the track info callback, with only the
 * item's title and location and all other fields blank.
 */
package com.mivorio.dev731714.app805204;

final class Audio621972Closure18 implements Runnable
{
    final Audio621972 audio;
    final AudioItem item;

    Audio621972Closure18(Audio621972 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);

        Audio621972.clearTrackInfoItem(this.audio);

        // Unlike the callback, the task is cleared before the fields are set.
        Audio621972.clearTrackInfoTask(this.audio);

        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        this.audio.infoLocation = this.item.location;

        Audio621972.resetTrackInfoScroll(this.audio);

        this.audio.trackInfoShown = true;
        this.audio.showDialog(2);
    }
}
