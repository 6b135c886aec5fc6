/*
 * Shows the track-info dialog without a lookup result: it closes dialog 3, clears the pending
 * request, and opens dialog 2 with the item's title and description and with blank artist, album,
 * year and Shoutcast fields.
 */
package com.mivorio.dev731714.app805204;

final class Audio621882Closure18
  implements Runnable
{
  final Audio621882 activity;
  final AudioItem item;

  Audio621882Closure18(Audio621882 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.gettingTrackInfo = null;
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
