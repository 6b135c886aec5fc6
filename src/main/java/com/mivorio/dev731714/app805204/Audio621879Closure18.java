/*
 * Shows track info for one item without any fetched details. It removes dialog 3, clears the
 * pending item and task, takes title and description from the item, blanks the other fields and
 * shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621879Closure18 implements Runnable
{
   final Audio621879 outer;
   final AudioItem item;

   Audio621879Closure18(final Audio621879 audio, final AudioItem item)
   {
      outer = audio;
      this.item = item;
   }

   @Override
   public final void run()
   {
      outer.removeDialog(3);
      Audio621879.clearTrackInfoItem(outer);

      Audio621879.clearTrackInfoTask(outer);
      // Sets the same fields as the null-result path of Audio621879Closure17, but the task is
      // cleared before the fields are set.
      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      Audio621879.resetTrackInfoScroll(outer);
      outer.trackInfoShowing = true;
      outer.showDialog(2);
   }
}
