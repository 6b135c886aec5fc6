/*
 * Takes a track-info result for one item, fills the owner's track-info fields, then swaps dialog 3
 * for dialog 2. Title and description come from the item, and a null result leaves artist, album
 * and year empty. The pending context item and metadata task are cleared.
 */
package com.mivorio.dev731714.app805204;

final class Audio621893Closure17 implements TrackInfoCallback {
  final Audio621893 owner;
  final AudioItem item;
  
  Audio621893Closure17(Audio621893 audio, AudioItem item)
  {
    owner = audio;this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    owner.pendingContextItem = null;
    owner.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // The info view reopens scrolled to the top.
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.metadataTask = null;
    owner.showDialog(2);
  }
}
