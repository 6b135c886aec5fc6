/*
 * Shows the same track-info dialog as Audio621934Closure17 but with no lookup result: it removes
 * dialog 3, takes only the title and description from the item, blanks the other fields, resets
 * the scroll and shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621934Closure18
  implements Runnable
{
  final Audio621934 activity;
  final AudioItem item;

  Audio621934Closure18(Audio621934 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoItem = null;
    this.activity.trackInfoTask = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
