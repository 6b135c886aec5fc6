/*
 * Runnable that fills the activity's info fields from the item alone, leaving artist, album, year
 * and shoutcast empty, clears the pending lookup and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621909Closure18
  implements Runnable
{
  final Audio621909 activity;
  final AudioItem item;

  Audio621909Closure18(Audio621909 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.pendingItem = null;
    // Ends in the same state as Audio621909Closure17 does when it gets null track info.
    this.activity.infoTask = null;
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoShoutcast = "";
    this.activity.infoDescription = this.item.description;
    this.activity.infoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
