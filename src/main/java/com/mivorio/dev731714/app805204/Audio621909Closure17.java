/*
 * Takes the track info for one item, fills the activity's info fields from it and from the item,
 * clears the pending lookup and info task, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621909Closure17
  implements TrackInfoCallback
{
  final Audio621909 activity;
  final AudioItem item;

  Audio621909Closure17(Audio621909 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.pendingItem = null;
    this.activity.infoTitle = this.item.title;
    // A null trackInfo still opens the dialog, with artist, album and year set to empty strings
    // rather than null.
    if (trackInfo != null)
    {
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
      this.activity.infoYear = trackInfo.year;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    }
    this.activity.infoShoutcast = "";
    this.activity.infoDescription = this.item.description;
    this.activity.infoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.infoTask = null;
    this.activity.showDialog(2);
  }
}
