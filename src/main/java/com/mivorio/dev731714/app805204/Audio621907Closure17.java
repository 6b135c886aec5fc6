/*
 * Once track info arrives, removes dialog 3, fills the owner's info fields from the item and the
 * returned info, and shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621907Closure17 implements TrackInfoCallback {
    final Audio621907 owner;
    final AudioItem item;

    Audio621907Closure17(Audio621907 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audio621907.clearTrackInfoItem(owner);
        owner.infoTitle = item.title;
        // A null result blanks artist, album and year, leaving the item's title and description as
        // the only details.
        if (trackinfo != null) {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Audio621907.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        // Unlike the Runnable in Audio621907Closure18, this clears the task only after the info
        // fields are set.
        Audio621907.clearTrackInfoTask(owner);
        owner.showDialog(2);
    }
}
