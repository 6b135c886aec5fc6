/*
 * Fallback that opens the track-info dialog using only the item's title and description. It blanks
 * the artist, album, year and Shoutcast fields and clears the pending item and current task.
 */
package com.mivorio.dev731714.app805204;

final class TrackInfoRunnable implements Runnable {
    final Audio621889 audio;
    final AudioItem item;

    TrackInfoRunnable(Audio621889 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
    }

    @Override
    public final void run() {
      this.audio.removeDialog(3);
      this.audio.pendingItem = null;
      this.audio.currentTask = null;

      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      // The scroll position is reset so the dialog opens at the top.
      this.audio.trackInfoScrollY = 0;

      // The flag is set before showDialog, matching the order in Audio621889Closure17.
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
    }
  }
