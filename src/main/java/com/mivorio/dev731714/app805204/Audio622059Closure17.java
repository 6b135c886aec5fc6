/*
 * Fills the activity's track-info fields from a track-info lookup for one item, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio622059Closure17
  implements TrackInfoCallback
{
  final Audio622059 activity;
  final AudioItem item;

  Audio622059Closure17(Audio622059 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Audio622059.clearTrackInfoItem(this.activity);
    this.activity.trackTitle = this.item.title;
    // A null result still shows the dialog, with artist, album and genre set to empty strings.
    if (trackInfo != null)
    {
      this.activity.trackArtist = trackInfo.artist;
      this.activity.trackAlbum = trackInfo.album;
      this.activity.trackGenre = trackInfo.genre;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
    }
    this.activity.trackComment = "";
    // Title and description always come from the item, never from the lookup.
    this.activity.trackDescription = this.item.description;
    Audio622059.resetTrackInfoScroll(this.activity);
    this.activity.trackInfoShown = true;
    Audio622059.clearTrackInfoTask(this.activity);
    this.activity.showDialog(2);
  }
}
