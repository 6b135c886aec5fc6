/*
 * Fills the track-info fields of Audio622074 when info for an item arrives, removing dialog 3
 * first and showing dialog 2 last. Title and description always come from the item; artist, album
 * and genre come from the result.
 */
package com.mivorio.dev731714.app805204;

final class Audio622074Closure17
   implements TrackInfoCallback
{

   final AudioItem item;
   final Audio622074 audio;
   Audio622074Closure17(final Audio622074 audio, final AudioItem item)
   {

      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfoLoaded(final TrackInfo ti)
   {
      this.audio.removeDialog(3);
      Audio622074.clearTrackInfoItem(this.audio);
      this.audio.infoTitle = this.item.title;
      // A null result blanks artist, album and genre, so values from an earlier item are not
      // shown.
      if (ti != null)
      {
         this.audio.infoArtist = ti.artist;
         this.audio.infoAlbum = ti.album;
         this.audio.infoGenre = ti.genre;
      }
      else
      {
         this.audio.infoArtist = "";
         this.audio.infoAlbum = "";
         this.audio.infoGenre = "";
      }
      this.audio.infoComment = "";
      this.audio.infoDescription = this.item.description;
      Audio622074.resetTrackInfoScroll(this.audio);
      this.audio.showTrackInfo = true;
      Audio622074.clearTrackInfoTask(this.audio);
      this.audio.showDialog(2);
   }
}
