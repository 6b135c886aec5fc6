/*
 * Runnable that opens the track-info dialog for one audio item with only its title and
 * description, leaving artist, album, year and the shoutcast field empty.
 */
package com.mivorio.dev731714.app805204;

final class Audio622070Closure18 implements Runnable {
   final Audio622070 outer;
   final AudioItem item;

   Audio622070Closure18(Audio622070 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      Audio622070 outer = this.outer;
      // Dialog 3 is the loading dialog, dialog 2 shows the track info
      outer.removeDialog(3);
      // The previous item and task are cleared before the fields are filled, the same steps the
      // TrackInfo callback takes in a different order.
      Audio622070.clearTrackInfoItem(outer);
      Audio622070.clearTrackInfoTask(outer);
      outer.infoTitle = this.item.title;
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoYear = "";
      outer.infoShoutcast = "";
      outer.infoDescription = this.item.description;
      Audio622070.resetTrackInfoScroll(outer);
      outer.showingTrackInfo = true;
      outer.showDialog(2);
   }
}
