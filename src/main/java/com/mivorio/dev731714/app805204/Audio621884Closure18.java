package com.mivorio.dev731714.app805204;

final class Audio621884Closure18 implements Runnable {
    final Audio621884 audio;
    final AudioItem item;

    Audio621884Closure18(Audio621884 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same sequence as the info callback, but with all metadata blank; here clearTrackInfoTask runs
        // before the fields are set.
        this.audio.removeDialog(3);
        Audio621884.clearTrackInfoItem(this.audio);
        Audio621884.clearTrackInfoTask(this.audio);
        this.audio.title = this.item.title;
        Audio621884 audio = this.audio;
        String empty = "";
        audio.artist = empty;
        this.audio.album = empty;
        this.audio.year = empty;
        this.audio.notes = empty;
        this.audio.path = this.item.path;
        Audio621884.resetTrackInfoScroll(this.audio);
        this.audio.infoLoaded = true;
        this.audio.showDialog(2);
    }
}
