/*
 * Fills Audio622070's track-info fields from a TrackInfo lookup for one audio item and opens the
 * track-info dialog in place of the loading one.
 */
package com.mivorio.dev731714.app805204;

final class Audio622070Closure17 implements TrackInfoListener {
   final Audio622070 outer;
   final AudioItem item;

   Audio622070Closure17(Audio622070 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is the loading dialog, dialog 2 shows the track info
      outer.removeDialog(3);

      Audio622070.clearTrackInfoItem(outer);
      outer.infoTitle = this.item.title;

      // A null info still opens the dialog, with empty artist, album and year.
      if (info != null) {
         outer.infoArtist = info.artist;
         outer.infoAlbum = info.album;
         outer.infoYear = info.year;
      } else {
         outer.infoArtist = "";
         outer.infoAlbum = "";
         outer.infoYear = "";
      }

      outer.infoShoutcast = "";

      outer.infoDescription = this.item.description;

      Audio622070.resetTrackInfoScroll(outer);
      outer.showingTrackInfo = true;
      Audio622070.clearTrackInfoTask(outer);
      outer.showDialog(2);
   }
}
