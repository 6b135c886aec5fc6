/*
 * Shows the track-info dialog for one item with only its title and description, clearing artist,
 * album, year and shoutcast fields and dropping the pending lookup.
 */
package com.mivorio.dev731714.app805204;

final class Audio621967Closure18 implements Runnable {
    final Audio621967 audio;
    final AudioItem item;

    Audio621967Closure18(Audio621967 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // The progress dialog is removed and the pending item and task are cleared before the new
        // fields are set.
        audio.removeDialog(Audio621967.TRACK_INFO_PROGRESS_DIALOG_ID);
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio621967.TRACK_INFO_DIALOG_ID);
    }
}
