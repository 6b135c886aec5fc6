/*
 * Shows dialog 2 for an item with only its title and location filled in and the other detail
 * fields left blank. Before that it removes dialog 3 and clears the owner's pending track-info
 * item and task.
 */
package com.mivorio.dev731714.app805204;

final class Audio621894Closure18 implements Runnable {
   final Audio621894 owner;
   final AudioItem item;

   Audio621894Closure18(Audio621894 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Audio621894.clearTrackInfoItem(this.owner);
      Audio621894.clearTrackInfoTask(this.owner);
      // Here the task is cleared before the fields are filled, where the track-info callback
      // clears it afterwards.
      this.owner.detailTitle = this.item.title;
      this.owner.detailArtist = "";
      this.owner.detailAlbum = "";
      this.owner.detailGenre = "";
      this.owner.detailComment = "";
      this.owner.detailLocation = this.item.location;
      Audio621894.resetTrackInfoScroll(this.owner);
      this.owner.detailsReady = true;
      this.owner.showDialog(2);
   }
}
