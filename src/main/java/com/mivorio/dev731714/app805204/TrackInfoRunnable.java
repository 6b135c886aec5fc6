package com.mivorio.dev731714.app805204;

/**
 * Shows the track info dialog using only the item's own title and description, with every fetched
 * field blank.
 */
final class TrackInfoRunnable implements Runnable {
    final Audio621889 audio;
    final AudioItem item;

    TrackInfoRunnable(Audio621889 play, AudioItem aItem) {
      this.audio = play;
      this.item = aItem;
    }

    @Override
    public final void run() {
      this.audio.removeDialog(3);
      Audio621889.access$5300(this.audio);
      Audio621889.access$5500(this.audio);

      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio621889.access$5100(this.audio);

      // The flag is set before showDialog, matching the order in TrackInfoCallback.
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
    }
  }
