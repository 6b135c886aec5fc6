package com.mivorio.dev731714.app805204;

/**
 * Fills the track info dialog fields and shows dialog 2 in place of dialog 3.
 */
final class Audio621913Closure17 implements TrackInfoCallback {
    final Audio621913 outer;
    final AudioItem item;

    Audio621913Closure17(final Audio621913 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio621913.access$5300(outer);
        outer.infoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and genre instead of an
        // error.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audio621913.access$5100(outer);
        // Set before showDialog so that the flag is already true while dialog 2 is being built.
        outer.trackInfoShown = true;
        Audio621913.access$5500(outer);
        outer.showDialog(2);
    }
}
