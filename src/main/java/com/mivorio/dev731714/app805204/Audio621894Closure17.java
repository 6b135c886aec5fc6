/*
 * Fills the owner's detail fields when track info for an item arrives, then removes dialog 3 and
 * shows dialog 2. A null result still opens the dialog with artist, album and genre left empty;
 * the title and location always come from the item.
 */
package com.mivorio.dev731714.app805204;

final class Audio621894Closure17 implements TrackInfoListener {
   final Audio621894 owner;
   final AudioItem item;

   Audio621894Closure17(Audio621894 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.owner.removeDialog(3);
      Audio621894.clearTrackInfoItem(this.owner);
      this.owner.detailTitle = this.item.title;
      if(trackInfo != null) {
         this.owner.detailArtist = trackInfo.artist;
         this.owner.detailAlbum = trackInfo.album;
         this.owner.detailGenre = trackInfo.genre;
      } else {
         this.owner.detailArtist = "";
         this.owner.detailAlbum = "";
         this.owner.detailGenre = "";
      }

      this.owner.detailComment = "";
      this.owner.detailLocation = this.item.location;
      Audio621894.resetTrackInfoScroll(this.owner);
      // detailsReady is set only after every detail field has been filled, just before the pending
      // task is cleared and the dialog is shown.
      this.owner.detailsReady = true;
      Audio621894.clearTrackInfoTask(this.owner);
      this.owner.showDialog(2);
   }
}
