package com.mivorio.dev731714.app805204;

final class Audio621920Closure17 implements TrackInfoCallback {
	final Audio621920 audio;
	final AudioItem item;

    Audio621920Closure17(Audio621920 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }

    /**
     * Fills the info fields from the fetched track info and shows dialog 2 in place of dialog 3.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio621920.access$5300(audio);
        audio.infoTitle = item.title;
        // With no track info, artist, album and genre are cleared so values from an earlier track
        // don't stay visible.
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio621920.access$5100(audio);
        // The flag is set before dialog 2 is shown so the dialog picks up the new fields.
        audio.trackInfoChanged = true;
        Audio621920.access$5500(audio);
        audio.showDialog(2);
    }
}
