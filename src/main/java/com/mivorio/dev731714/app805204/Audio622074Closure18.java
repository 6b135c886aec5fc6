/*
 * Shows the track-info dialog for an item without fetched details: it removes dialog 3, clears the
 * pending item and task, takes only title and description from the item, blanks the other fields
 * and shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio622074Closure18
   implements Runnable
{

   final AudioItem item;
   final Audio622074 audio;
   Audio622074Closure18(final Audio622074 audio, final AudioItem item)
   {

      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run()
   {
      this.audio.removeDialog(3);
      Audio622074.clearTrackInfoItem(this.audio);
      Audio622074.clearTrackInfoTask(this.audio);
      this.audio.infoTitle = this.item.title;
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoGenre = "";
      this.audio.infoComment = "";
      this.audio.infoDescription = this.item.description;
      Audio622074.resetTrackInfoScroll(this.audio);
      this.audio.showTrackInfo = true;
      this.audio.showDialog(2);
   }
}
