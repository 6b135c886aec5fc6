/*
 * Handles the track-info result for one item: it closes dialog 3, clears the pending request, and
 * fills the activity's track-info fields, using empty strings when trackInfo is null. It then
 * opens dialog 2 scrolled to the top.
 */
package com.mivorio.dev731714.app805204;

final class Audio621882Closure17
  implements TrackInfoCallback
{
  final Audio621882 activity;
  final AudioItem item;

  Audio621882Closure17(Audio621882 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.gettingTrackInfo = null;
    this.activity.trackInfoTitle = this.item.title;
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
    // The Shoutcast field is always blanked, because the result never supplies it.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.trackInfoTask = null;
    this.activity.showDialog(2);
  }
}
