/*
 * Shows the track-info dialog for one item without lookup data: title and description come from
 * the item, and the other fields are blanked.
 */
package com.mivorio.dev731714.app805204;

final class Audio622059Closure18
  implements Runnable
{
  final Audio622059 activity;
  final AudioItem item;

  Audio622059Closure18(Audio622059 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio622059.clearTrackInfoItem(this.activity);
    Audio622059.clearTrackInfoTask(this.activity);
    this.activity.trackTitle = this.item.title;
    // These are the same values the lookup callback uses when its result is null.
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackGenre = "";
    this.activity.trackComment = "";
    this.activity.trackDescription = this.item.description;
    Audio622059.resetTrackInfoScroll(this.activity);
    this.activity.trackInfoShown = true;
    this.activity.showDialog(2);
  }
}
