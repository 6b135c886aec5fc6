package com.mivorio.dev731714.app805204;

final class Audio621920Closure18 implements Runnable {
	final Audio621920 audio;
	final AudioItem item;

    Audio621920Closure18(Audio621920 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }

    /**
     * Fallback when track info can't be fetched: shows title and description only, with the other
     * fields cleared.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio621920.access$5300(audio);
        Audio621920.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio621920.access$5100(audio);
        audio.trackInfoChanged = true;
        audio.showDialog(2);
    }
}
