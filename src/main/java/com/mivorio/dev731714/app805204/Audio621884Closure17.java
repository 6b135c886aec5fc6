/*
 * Once track info for one AudioItem arrives, closes dialog 3, fills the activity's title, artist,
 * album, year, notes and path from the item and the info, then marks the info loaded and opens
 * dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621884Closure17 implements TrackInfoCallback {
    final Audio621884 audio;
    final AudioItem item;

    Audio621884Closure17(Audio621884 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.audio.removeDialog(3);
        Audio621884.clearTrackInfoItem(this.audio);
        this.audio.title = this.item.title;
        // A null info still opens the dialog, with artist, album and year set to empty strings
        // instead of null.
        if (info != null) {
            this.audio.artist = info.artist;
            this.audio.album = info.album;
            this.audio.year = info.year;
        } else {
            this.audio.artist = "";
            this.audio.album = "";
            this.audio.year = "";
        }
        this.audio.notes = "";
        this.audio.path = this.item.path;
        Audio621884.resetTrackInfoScroll(this.audio);
        // Set just before clearTrackInfoTask and showDialog(2), so the dialog is built with the fields
        // already filled in.
        this.audio.infoLoaded = true;
        Audio621884.clearTrackInfoTask(this.audio);
        this.audio.showDialog(2);
    }
}
