/*
 * Callback for a track-info lookup on one item: it removes dialog 3, fills the activity's
 * trackInfo fields from the result and the item, resets the scroll position, clears the pending
 * task and shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621934Closure17
  implements TrackInfoCallback
{
  final Audio621934 activity;
  final AudioItem item;

  Audio621934Closure17(Audio621934 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year left blank.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.trackInfoTask = null;
    this.activity.showDialog(2);
  }
}
