/*
 * Track-info callback for one AudioItem: it copies the item's title and description plus any
 * fetched TrackInfo into Audio621889's display fields, clears the pending item and task, then
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621889Closure17 implements TrackInfoCallback {
    final Audio621889 audio;
    final AudioItem item;

    Audio621889Closure17(Audio621889 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      this.audio.removeDialog(3);
      this.audio.pendingItem = null;
      this.audio.trackInfoTitle = this.item.title;
      // A null TrackInfo blanks artist, album and year, so values left over from an earlier track
      // are not shown.
      if (trackInfo != null) {
        this.audio.trackInfoArtist = trackInfo.artist;
        this.audio.trackInfoAlbum = trackInfo.album;
        this.audio.trackInfoYear = trackInfo.year;
      } else {
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
      }
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      // The flag is set and the task is cleared before showDialog.
      this.audio.showingTrackInfo = true;
      this.audio.currentTask = null;
      this.audio.showDialog(2);
    }
  }
