package com.mivorio.dev731714.app805204;

/**
 * Replaces the progress dialog (id 3) with the track info dialog (id 2). A null trackInfo still
 * shows the dialog, with the artist, album and year left blank.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Audio621889 audio;
    final AudioItem item;

    TrackInfoCallback(Audio621889 play, AudioItem aItem) {
      this.audio = play;
      this.item = aItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      this.audio.removeDialog(3);
      Audio621889.access$5300(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      if (trackInfo != null) {
        this.audio.trackInfoArtist = trackInfo.artist;
        this.audio.trackInfoAlbum = trackInfo.album;
        this.audio.trackInfoYear = trackInfo.year;
      } else {
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
      }
      // The Shoutcast field is always cleared, because this path carries no Shoutcast data.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio621889.access$5100(this.audio);
      this.audio.showingTrackInfo = true;
      Audio621889.access$5500(this.audio);
      this.audio.showDialog(2);
    }
  }
